/*
 * Provides one lazily created instance bound to the application context. init_ fills the inherited
 * notificationManager and ctx fields and then calls setup.
 */
package com.miletor.shared.services;

import android.app.NotificationManager;
import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AndroidEventService_ extends AndroidEventService {
  private Context context_;
  private Object rootFragment_;
  private static AndroidEventService_ instance_;

  private AndroidEventService_(Context context) {
    context_ = context;
  }

  private AndroidEventService_(Context context, Object rootFragment) {
    context_ = context;
    rootFragment_ = rootFragment;
  }

  public static  AndroidEventService_ getInstance_(Context context) {
    if (instance_ == null) {
      // The view-change notifier is set aside during construction and put back afterwards.
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      instance_ = new AndroidEventService_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }

  private void init_() {
    // notificationManager and ctx are both assigned before setup() runs.
    notificationManager = ((NotificationManager) context_.getSystemService(Context.NOTIFICATION_SERVICE));
    ctx = context_;
    setup();
  }

}
