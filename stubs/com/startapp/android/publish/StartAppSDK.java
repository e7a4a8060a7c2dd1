/* Stand-in for the StartApp ad SDK, which is not rebuilt: it only logs that it was initialised. */
package com.startapp.android.publish;

import android.content.Context;
import android.util.Log;

public class StartAppSDK {

	/**
	 * returnAds is ignored; in the real SDK it turns on return ads.
	 */
	public static void init(Context context, String appId, boolean returnAds) {
		Log.i("StartApp", "initialised: " + appId);
	}
}
