package com.welsaza.nv.enventa.mobile.shop.intents;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welsaza.nv.enventa.mobile.shop.modules.login.LoginActivity;

import java.util.EnumMap;
import java.util.Map;

/**
 * Keys for the app-wide intents. A custom intent registered for a key overrides its built-in
 * default until it is unregistered.
 */
public enum Intents {

	/**
	 * Triggers the login screen.
	 */
	LOGIN,

	/**
	 * The same as {@link #LOGIN}, but the LoginActivity is asked to go back to
	 * the previous activity when done.
	 */
	LOGIN_AND_GO_BACK;

	private static final Map<Intents, Intent> intents = new EnumMap<>(Intents.class);
	private static final String TAG = Intents.class.getSimpleName();

	public static Intent get(Context context, Intents key) {
		// A registered intent is returned as the stored instance, so changes a caller makes to it
		// carry over to later calls.
		Intent result = Intents.intents.get(key);
		if (result == null) {
			// Defaults are built anew on every call and are never stored. A null key fails in this
			// switch.
			switch (key) {
				//@formatter:off
			case LOGIN:
				return getLoginIntent(context, false);
			case LOGIN_AND_GO_BACK:
				return getLoginIntent(context, true);
				//@formatter:on
			default:
				// Reached only by a constant with no case above, so each new constant needs its
				// own case.
				throw new RuntimeException("Missing Intent: " + key);
			}
		}
		return result;
	}

	/**
	 * Registers the specified intent for the given key. This method will replace
	 * the intent for the given key, if such an intent already exists.
	 *
	 * @param key        the key associated with the specified intent.
	 * @param intent     the intent to register.
	 */
	public static void register(Intents key, Intent intent) {
		if (key == null) {
			throw new NullPointerException("key == null!");
		}
		if (intent == null) {
			throw new NullPointerException("intent == null!");
		}

		if (Intents.intents.put(key, intent) != null) {
			Log.v(TAG, "Replaced custom intent for key: " + key);
		} else {
			Log.v(TAG, "Registered custom intent for key: " + key);
		}
	}

	/**
	 * Unregisters the Intent for the given key, if such an Intent was
	 * previously registered. When removed, the default Intent will be returned
	 * by a call to {@link #get(Context, Intents)} with this key.
	 *
	 * @param key the key associated to the intent to remove.
	 */
	public static void unregister(Intents key) {
		if (key == null) {
			throw new NullPointerException("key == null!");
		}

		Intent removed = Intents.intents.remove(key);
		if (removed != null) {
			Log.v(TAG, "Removed custom intent for key: " + key);
		}
	}

	private static Intent getLoginIntent(Context context, boolean goBack) {
		Intent i = new Intent(context, LoginActivity.class);
		// Reuses a LoginActivity already in the task and finishes the activities above it.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (goBack) {
			i.putExtra(LoginActivity.EXTRA_GO_BACK_AFTER_DONE, true);
		}
		return i;
	}
}
