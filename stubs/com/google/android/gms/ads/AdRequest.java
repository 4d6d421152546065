// Stand-in for the ad service's request: the game's own code runs against it; no ad service is reached.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Supplier;

public final class AdRequest {

	/** Names the emulator as a test device. */
	public static final String a = "emulator";

	private AdRequest() {
	}

	/** Answers later on the main looper that the ad has loaded, to the listener set by then. */
	void answerLoaded(Supplier<AdListener> listener) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (listener.get() != null) {
				listener.get().d();
			}
		});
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
