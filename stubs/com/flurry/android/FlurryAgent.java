// Stand-in for the Flurry analytics service: it logs each call and sends nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
	public static void onStartSession(Context context, String apiKey) {
		Log.i("FlurryAgent", "start session: " + context.getClass().getSimpleName());
	}

	public static void onEvent(String event) {
		Log.i("FlurryAgent", "event: " + event);
	}

	public static void onEndSession(Context context) {
		Log.i("FlurryAgent", "end session: " + context.getClass().getSimpleName());
	}
}
