// Stand-in for Firebase Analytics: writes each event and screen to Android's log.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
	private static final String TAG = "FirebaseAnalytics";
	private static final FirebaseAnalytics instance = new FirebaseAnalytics();

	public static FirebaseAnalytics getInstance(Context context) {
		return instance;
	}

	public void logEvent(String name, Bundle params) {
		Log.i(TAG, "event " + name + (params == null ? "" : " action=" + params.getString("action") + " label=" + params.getString("label")));
	}

	public void setCurrentScreen(Activity activity, String screen_name, String screen_class_override) {
		Log.i(TAG, "screen " + screen_name + " in " + activity.getClass().getSimpleName());
	}
}
