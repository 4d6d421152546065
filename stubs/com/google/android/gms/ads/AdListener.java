// Stand-in for the ad service's listener: the game's own code runs against it; no ad service is reached.
package com.google.android.gms.ads;

/** Receives what an ad answers; every answer does nothing unless a subclass takes it. */
public abstract class AdListener {

	public void a() {
	}

	public void b() {
	}

	public void c() {
	}

	/** The ad has loaded. */
	public void d() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
