// Stand-in for the ad service's request: the game's own code runs against it; no ad service is reached.
package com.google.android.gms.ads;

public final class AdRequest {

	/** Names the emulator as a test device. */
	public static final String a = "emulator";

	private AdRequest() {
	}

	public static final class Builder {

		/** Adds a test device; the stand-in serves no ads, so it only takes the name. */
		public Builder a(String testDevice) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
