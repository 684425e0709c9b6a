/*
 * Provides one lazily created instance bound to the application context. init_ has nothing to set,
 * since the service obtains FirebaseFunctions.getInstance() on each call.
 */
package com.miletor.shared.services;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AndroidFirebaseFunctionsService_ extends AndroidFirebaseFunctionsService {
  private Context context_;
  private Object rootFragment_;
  private static AndroidFirebaseFunctionsService_ instance_;

  private AndroidFirebaseFunctionsService_(Context context) {
    context_ = context;
  }

  private AndroidFirebaseFunctionsService_(Context context, Object rootFragment) {
    context_ = context;
    rootFragment_ = rootFragment;
  }

  public static  AndroidFirebaseFunctionsService_ getInstance_(Context context) {
    if (instance_ == null) {
      // The current view-change notifier is replaced by null while the instance is constructed and
      // restored afterwards.
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      instance_ = new AndroidFirebaseFunctionsService_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }

  private void init_() {
  }

}
