// Stand-in for the ad service's banner: a View that draws nothing and reaches no ad service.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	private AdListener listener;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize size) {
	}

	public void setAdUnitId(String unitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * Always answers loaded; the real banner fetches an ad and can fail.
	 */
	public void loadAd(AdRequest request) {
		request.answerLoaded(() -> listener);
	}
}
