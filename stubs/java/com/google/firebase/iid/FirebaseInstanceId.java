// Stand-in for Firebase's FirebaseInstanceId: a token made once for the installation and kept in its preferences.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseInstanceId {
	private static final FirebaseInstanceId instance = new FirebaseInstanceId();

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	public Task<InstanceIdResult> getInstanceId() {
		SharedPreferences prefs = ActivityThread.currentApplication().getSharedPreferences("com.google.firebase.iid", 0);
		if (!prefs.contains("token")) {
			prefs.edit().putString("token", UUID.randomUUID().toString()).commit();
		}
		final String token = prefs.getString("token", null);
		return new Task<InstanceIdResult>(new InstanceIdResult() {
			@Override
			public String getToken() {
				return token;
			}
		});
	}
}
