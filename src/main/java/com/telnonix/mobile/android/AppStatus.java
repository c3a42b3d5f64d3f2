/*
 * Answers whether the active network is connected; the singleton is created on first use, and each
 * getInstance call stores the caller's application context, which isOnline needs.
 */
package com.telnonix.mobile.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a network connection now.
 */
public class AppStatus {

	private static AppStatus instance;
	private Context context;

	public static AppStatus getInstance(Context ctx) {
		if (instance == null) {
			instance = new AppStatus();
		}
		instance.context = ctx.getApplicationContext();
		return instance;
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A missing connectivity service or no active network both read as offline.
		return info != null && info.isConnected();
	}
}
