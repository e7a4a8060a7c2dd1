/* Stand-in for the Appnext ad SDK, which is not rebuilt: it fetches and shows no ad, and logs each load and show instead. */
package com.appnext.ads.interstitial;

import android.content.Context;
import android.util.Log;

public class Interstitial {

	private final String placementId;
	private boolean loaded = false;

	public Interstitial(Context context, String placementId) {
		this.placementId = placementId;
	}

	public void loadAd() {
		// Loaded at once here; the real SDK loads over the network, so isAdLoaded turns true only
		// later.
		loaded = true;
		Log.i("Appnext", "interstitial loaded: " + placementId);
	}

	public boolean isAdLoaded() {
		return loaded;
	}

	public void showAd() {
		loaded = false;
		Log.i("Appnext", "interstitial shown: " + placementId);
	}
}
