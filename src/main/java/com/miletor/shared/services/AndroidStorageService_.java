/*
 * Provides one storage service for the whole process, built on the application context. The first
 * getInstance_ call creates it and runs init_, which copies that context into ctx, needed by the
 * photo and path methods. Later calls return the same object.
 */
package com.miletor.shared.services;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AndroidStorageService_ extends AndroidStorageService {
	private Context context_;
	private Object rootFragment_;
	private static AndroidStorageService_ instance_;

	private AndroidStorageService_(Context context) {
		context_ = context;
	}

	public static AndroidStorageService_ getInstance_(Context context) {
		if (instance_ == null) {
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
			instance_ = new AndroidStorageService_(context.getApplicationContext());
			instance_.init_();
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}
		return instance_;
	}

	private AndroidStorageService_(Context context, Object rootFragment) {
		context_ = context;
		rootFragment_ = rootFragment;
	}

	private void init_() {
		ctx = context_;
	}

}
