/*
 * Provides one lazily created process-wide instance bound to the application context. Its init_
 * passes that context to ctx and runs setup before the instance is returned.
 */
package com.miletor.shared.services;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AndroidBackgroundTaskService_ extends AndroidBackgroundTaskService {
  private Context context_;
  private Object rootFragment_;
  private static AndroidBackgroundTaskService_ instance_;

  private AndroidBackgroundTaskService_(Context context) {
    context_ = context;
  }

  private AndroidBackgroundTaskService_(Context context, Object rootFragment) {
    context_ = context;
    rootFragment_ = rootFragment;
  }

  public static  AndroidBackgroundTaskService_ getInstance_(Context context) {
    if (instance_ == null) {
      // The current view-change notifier is cleared while the instance is built and restored
      // afterwards.
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      // Using the application context keeps the singleton from holding on to an activity.
      instance_ = new AndroidBackgroundTaskService_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }

  private void init_() {
    ctx = context_;
    setup();
  }

}
