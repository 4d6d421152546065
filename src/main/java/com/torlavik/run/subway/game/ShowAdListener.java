/*
 * Closes the ShowAd activity on each ad callback it overrides, including a failed load. Only d
 * also calls a on the activity's interstitial before closing.
 */
package com.torlavik.run.subway.game;

import com.google.android.gms.ads.AdListener;

class ShowAdListener extends AdListener {

	ShowAdListener(ShowAd showAd) {
		this.showAd = showAd;
	}
	
	@Override
	public void onAdFailedToLoad(int errorCode) {	
		showAd.finish(); // Call to finish on error
	}
	
	@Override
	public void b() {
		showAd.finish();
	}
	
	@Override
	public void c() {
		showAd.finish();
	}
	
	@Override
	public void a() {
		showAd.finish();
	}
	
	@Override
	public void d() 
	{
		showAd.interstitial.a();
		showAd.finish();
	}
	
	final ShowAd showAd;
}
