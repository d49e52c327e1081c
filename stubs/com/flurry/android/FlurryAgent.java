// Stand-in for the Flurry analytics agent (not served by any registry):
// sessions are accepted and nothing is sent anywhere.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
