/*
 * Keeps the app's login state in a private SharedPreferences file named "credentials" through one
 * process-wide instance; createInstance must run before getInstance, which throws otherwise. A
 * stored username means signed in. setUserCredentials and resetUserCredentials commit
 * synchronously and then post ACTION_LOGIN_STATE_CHANGED on the main thread to this package's
 * receivers. getAuthentication and getBasicAuthToken fall back to the guest account from
 * Configuration when no username is stored.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.welsaza.nv.enventa.mobile.shop.Configuration;
import com.welsaza.nv.enventa.mobile.shop.R;

import java.net.PasswordAuthentication;

public class LoginManager {
	public static final String ACTION_LOGIN_STATE_CHANGED = "com.welsaza.nv.enventa.mobile.shop.ACTION_LOGIN_STATE_CHANGED";

	private static final String KEY_CLIENT_ID = "clientId";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_PRIVATE_CUSTOMER = "private.user";
	private static final String KEY_CONSIGNMENT_STORAGE_ID = "consignment.storage_.d";

	private static LoginManager sInstance;
	
	/**
	 * Only the first call creates the instance; contexts passed in later calls are ignored.
	 */
	public static LoginManager createInstance(Context context) {
		if (null == sInstance) {
			sInstance = new LoginManager(context);
		}
		return sInstance;
	}
	
	public static LoginManager getInstance() {
		if (null == sInstance) {
			throw new IllegalStateException("Not initialized yet! Call createInstance() first!");
		}
		return sInstance;
	}	
	
	private final SharedPreferences mSharedPreferences;
	/**
	 * Kept for sending broadcasts and reading the guest default in isPrivateCustomer.
	 */
	private final Context mContext;
	
	private LoginManager(Context context) {
		mContext = context;
		mSharedPreferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE);
	}
	
	/**
	 * Only the username key decides login state; the other values are not checked.
	 */
	public boolean hasUserCredentials() {
		return mSharedPreferences.contains(KEY_USERNAME);
	}
	
	/**
	 * Null username or password is rejected before anything is written; a null clientId is
	 * allowed, and putString with null removes that key. commit finishes writing before the
	 * broadcast, so receivers read the new values.
	 */
	public void setUserCredentials(final String username, final String password, final boolean isPrivateCustomer, final String clientId) {
		if (null == username) {
			throw new IllegalArgumentException("username may not be null!");
		}
		if (null == password) {
			throw new IllegalArgumentException("password may not be null!");
		}
		
		final SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(KEY_USERNAME, username);
		editor.putString(KEY_PASSWORD, password);
		editor.putBoolean(KEY_PRIVATE_CUSTOMER, isPrivateCustomer);
		editor.putString(KEY_CLIENT_ID, clientId);
		editor.commit();

		sendBroadcastLoginStateChanged();
	}
	
	public void setConsignmentStorageId(int consignmentStorageId) {
		final SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(KEY_CONSIGNMENT_STORAGE_ID, consignmentStorageId);
		editor.commit();
	}
	
	public int getConsignmentStorageId() {
		// Returns 0 when no id has been stored.
		return mSharedPreferences.getInt(KEY_CONSIGNMENT_STORAGE_ID, 0);
	}

	
	/**
	 * Only the four login keys are removed; the consignment storage id stays stored.
	 */
	public void resetUserCredentials() {
		final SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.remove(KEY_USERNAME);
		editor.remove(KEY_PASSWORD);
		editor.remove(KEY_PRIVATE_CUSTOMER);
		editor.remove(KEY_CLIENT_ID);
		editor.commit();
		
		sendBroadcastLoginStateChanged();
	}
	
	private void sendBroadcastLoginStateChanged() {
		final Looper looper = Looper.getMainLooper();
		// Posting to the main looper sends the broadcast from the main thread whatever thread
		// called, and setPackage limits delivery to this app.
		new Handler(looper).post(new Runnable() {
			@Override
			public void run() {
				final Intent intent = new Intent(ACTION_LOGIN_STATE_CHANGED);
				intent.setPackage(mContext.getPackageName());
				mContext.sendBroadcast(intent);
			}
		});
	}

	public PasswordAuthentication getAuthentication() {
		String username = mSharedPreferences.getString(KEY_USERNAME, null);
		String password = mSharedPreferences.getString(KEY_PASSWORD, null);
		
		// fall back to the guest account
		if (null == username) {
			username = Configuration.DEFAULT_USER_NAME;
			password = Configuration.DEFAULT_USER_PASS;
		}
		
		return new PasswordAuthentication(username, password.toCharArray());
	}
	
	public String getBasicAuthToken() {
		String username = mSharedPreferences.getString(KEY_USERNAME, null);
		String password = mSharedPreferences.getString(KEY_PASSWORD, null);
		
		if (null == username) {
			username = Configuration.DEFAULT_USER_NAME;
			password = Configuration.DEFAULT_USER_PASS;
		}
		
		// Returns the plain "username:password" string without encoding it.
		return username + ":" + password;
	}
	
	public String getClientId() {
		return mSharedPreferences.getString(KEY_CLIENT_ID, null);
	}
	
	public boolean isPrivateCustomer() {
		// When the flag was never stored or has been reset, the value comes from the
		// is_guest_private_user resource.
		final boolean defaultValue = mContext.getResources().getBoolean(R.bool.is_guest_private_user);
		return mSharedPreferences.getBoolean(KEY_PRIVATE_CUSTOMER, defaultValue);
	}
}
