package com.torlavik.run.subway.game;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Game activity that hosts the GameView, an optional bottom banner, and a wake lock that keeps the
 * screen on.
 */
public class HighwaySpeed extends Activity {
	
	GameView gameView; // The game view
	PowerManager.WakeLock wakeLock;
	RelativeLayout layout;
	AdView adView;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); // Fullscreen
		
		
		String unitId = getResources().getString(R.string.BannerAd_unit_id);
		layout = new RelativeLayout(this);// Create a layout
		gameView = new GameView(this, this);// Create the game view
		layout.addView(gameView);
		setContentView(layout);	// Show the layout holding the game view
		// Set up the ad only if the ad unit id is not empty
		if (0 < unitId.length()) {			
			adView = new AdView(this); // Create a AdView
			adView.setAdSize(AdSize.a);
			adView.setAdUnitId(unitId);
			// The ad view is not added here; HighwayAdListener adds it to this layout later.
			
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); // Layout params to position the ad at the bottom
			// Align ad at the bottom of parent(screen)
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// And to the left		
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			adView.setLayoutParams(layoutParams);

			AdRequest adRequest = new AdRequest.Builder()
			        .a(AdRequest.a)
			        .a("")
			        .build();
			
			adView.loadAd(adRequest);
			// Add a listener
			adView.setAdListener(new HighwayAdListener(this));
	    }
		
		// Keep the screen on while playing
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The tag "Graphics" only labels the lock. It is not reference counted, so the acquires
		// here and in onResume hold it once, and the release in onPause lets it go.
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Graphics");
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire();
		// The orientation is locked to portrait before the rotation is read.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();
        // Record whether the accelerometer axes are swapped for the current display rotation
        if (rotation == Surface.ROTATION_0) {
        	gameView.axesSwapped = true;
	    }
        if (rotation == Surface.ROTATION_180) {
        	gameView.axesSwapped = true;
	    }
        if (rotation == Surface.ROTATION_90) {
        	gameView.axesSwapped = false;
	    }
        if (rotation == Surface.ROTATION_270) {
        	gameView.axesSwapped = false;
	    }  
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		wakeLock.release();		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		super.onKeyDown(keyCode, msg);		
		//Listens for hardware buttons. Currently only the back button is listened for.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			gameView.handleBack();
		}
		// Returns false for every key, including back, after handing back to the game view.
		return false;
	}
	
	// When paused, pause the game and release the wake lock
	@Override
	protected void onPause() {
		super.onPause();
		gameView.pauseGame();
		wakeLock.release();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		gameView.resumeGame();
		wakeLock.acquire();
	}
}
