package com.welsaza.nv.enventa.mobile.shop.modules.dev;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Helpers that open system screens.
 */
public final class SystemUtils {

	private SystemUtils() {
	}

	/**
	 * Opens the system's "App info" screen of the given package.
	 */
	public static void showInstalledAppDetails(Context context, String packageName) {
		final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.fromParts("package", packageName, null));
		context.startActivity(intent);
	}
}
