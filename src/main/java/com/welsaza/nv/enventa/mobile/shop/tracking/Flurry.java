package com.welsaza.nv.enventa.mobile.shop.tracking;

import android.content.Context;

/**
 * Former tracking of anonymous user actions in the shop; all calls are no-ops.
 */
@Deprecated
public final class Flurry {

    private static final String TAG = "FlurryTracking";
    private static final boolean D = false;

    private static String sApiKey;

    @Deprecated
    public static void startSession(Context context) {
    }

    public static void endSession(Context context) {
    }

    @Deprecated
    public static void logError(String message, Throwable error) {
    }

    @Deprecated
    public enum Event {
        Navigation_Shown,
        Cart_Submitted,
        Cart_InvokedFastInput,
        BarcodeScanner_Invoked,
    }

    @Deprecated
    public enum Key {

        /**
         * Modifier for operations like Add count or quantity
         */
        count,

        /**
         * Navigation entity name
         */
        input,

        /**
         * Specific entity name
         */
        result,

    }

    @Deprecated
    public static void logEvent(Event event, Parameter... parameters) {
    }

    @Deprecated
    public static class Parameter {

        public final Key mKey;

        public final String mValue;

        /**
         * Any value is stored as text through String.valueOf, so 5 becomes "5". A null value stays
         * null rather than becoming "null".
         */
        public Parameter(Key key, Object value) {
            mKey = key;
            mValue = value == null ? null : String.valueOf(value);
        }
    }
}
