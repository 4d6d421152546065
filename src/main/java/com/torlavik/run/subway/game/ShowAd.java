package com.torlavik.run.subway.game;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Shows the full-screen ad after a crash; ShowAdListener closes it once the ad has answered.
 */
public class ShowAd extends Activity {

	InterstitialAd interstitial;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(getResources().getString(R.string.InterstitialAd_unit_id));
		// Set before loadAd, so the answer to this request reaches the listener that shows the ad
		// or closes the screen.
		interstitial.setAdListener(new ShowAdListener(this));
		AdRequest adRequest = new AdRequest.Builder()
		        .a(AdRequest.a)
		        .a("")
		        .build();
		interstitial.loadAd(adRequest);
	}
}
