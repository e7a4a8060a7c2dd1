/* Stand-in for the StartApp ad SDK's splash settings, which are not rebuilt: the stand-in splash has no look to set. */
package com.startapp.android.publish.splash;

public class SplashConfig {

	public enum Theme { BLAZE }

	/**
	 * The theme is dropped here; the real class keeps it for the splash.
	 */
	public SplashConfig setTheme(Theme theme) {
		return this;
	}
}
