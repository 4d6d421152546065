// Stand-in for the ad service's full-screen ad: it shows nothing and reaches no ad service.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	private AdListener listener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String unitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		// Always answers loaded, unlike the real ad, which can fail to load.
		request.answerLoaded(() -> listener);
	}

	/** Shows the ad; the stand-in draws nothing. */
	public void a() {
	}
}
