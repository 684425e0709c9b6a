/*
 * Provides one sleep service for the whole process. The first getInstance_ call builds it on the
 * application context, looks up the power manager and creates the wake lock. Later calls return
 * that same object, whatever context they pass.
 */
package com.miletor.shared.services;

import android.content.Context;
import android.os.PowerManager;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AndroidSleepService_ extends AndroidSleepService {
	private Context context_;
	private Object rootFragment_;
	private static AndroidSleepService_ instance_;

	private AndroidSleepService_(Context context) {
		context_ = context;
	}

	public static AndroidSleepService_ getInstance_(Context context) {
		if (instance_ == null) {
			// The instance is built with no current view-change notifier, and the caller's
			// notifier is put back afterwards.
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
			instance_ = new AndroidSleepService_(context.getApplicationContext());
			instance_.init_();
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}
		return instance_;
	}

	private void init_() {
		// powerManager must be assigned before init runs, because init creates the wake lock from
		// it.
		powerManager = ((PowerManager) context_.getSystemService(Context.POWER_SERVICE));
		init();
	}

	private AndroidSleepService_(Context context, Object rootFragment) {
		context_ = context;
		rootFragment_ = rootFragment;
	}

}
