// Stand-in for the ad service's banner size: the game's own code runs against it; no ad service is reached.
package com.google.android.gms.ads;

public final class AdSize {

	/** The standard banner. */
	public static final AdSize a = new AdSize();

	private AdSize() {
	}
}
