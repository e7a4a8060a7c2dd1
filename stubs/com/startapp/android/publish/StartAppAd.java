/* Stand-in for the StartApp ad SDK, which is not rebuilt: it fetches and shows no ad, and logs each one asked for instead. */
package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.startapp.android.publish.splash.SplashConfig;

public class StartAppAd {

	public static void showAd(Context context) {
		Log.i("StartApp", "ad shown");
	}

	public static void onBackPressed(Context context) {
		Log.i("StartApp", "exit ad shown");
	}

	/**
	 * The config is ignored here; the real SDK styles its splash screen with it.
	 */
	public static void showSplash(Activity activity, Bundle savedInstanceState, SplashConfig config) {
		Log.i("StartApp", "splash shown");
	}
}
