// Stand-in for Google Play services' Task: a task completed with its result, whose listeners are called later on the main looper.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
	private final TResult result;

	public Task(TResult result) {
		this.result = result;
	}

	public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(Task.this);
			}
		});
		return this;
	}

	public boolean isSuccessful() {
		return true;
	}

	public Exception getException() {
		return null;
	}

	public TResult getResult() {
		return result;
	}
}
