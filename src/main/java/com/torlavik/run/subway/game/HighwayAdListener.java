package com.torlavik.run.subway.game;

import android.view.View;

import com.google.android.gms.ads.AdListener;

class HighwayAdListener extends AdListener {

	HighwayAdListener(HighwaySpeed highwaySpeed) {
		highway = highwaySpeed;
	}
	
	@Override
	public void d()
	{
		// The banner is added to the layout only when it is not already a child of that layout, so
		// repeated callbacks do not add it twice.
		View view = (View)highway.adView.getParent(); // Add the ad view to the layout unless it is already there
		if(null != view) {				
			if(!view.equals(highway.layout)) {
				highway.layout.addView(highway.adView);
			}
		}
		else {
			highway.layout.addView(highway.adView);
		}
	}	
	
	final HighwaySpeed highway;
}
