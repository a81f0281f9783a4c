package com.welsaza.nv.enventa.mobile.shop;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.welsaza.nv.enventa.mobile.shop.modules.home.HomeScreenActivity;

/**
 * Helpers that call the three-argument registerReceiver, only called from API level 33 and above.
 */
public final class ReceiverRegistration {

    /**
     * Registers the receiver with the given export flags (API level 33 and above).
     */
    public static Intent register(BaseActivity context, BroadcastReceiver receiver, IntentFilter filter, int exported) {
        return context.registerReceiver(receiver, filter, exported);
    }

    /**
     * Registers the receiver with the given export flags (API level 33 and above).
     */
    public static Intent register(HomeScreenActivity context, BroadcastReceiver receiver, IntentFilter filter, int exported) {
        return context.registerReceiver(receiver, filter, exported);
    }
}
