// Stand-in for the ad service's interstitial: it loads nothing and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
	}

	public void loadAd(AdRequest request) {
	}

	/**
	 * This returns at once; the real one shows a loaded ad full screen.
	 */
	public void show() {
	}
}
