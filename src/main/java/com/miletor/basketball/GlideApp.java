/*
 * Exposes Glide's static entry points under one class by forwarding each call unchanged to
 * com.bumptech.glide.Glide. The with overloads also cast the returned request manager to
 * GlideRequests, so callers get that type directly, and each cast throws ClassCastException if
 * Glide returns a different class. No state is held here; all of it lives in Glide's singleton.
 */
package com.miletor.basketball;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

import java.io.File;

@SuppressWarnings("deprecation")
public final class GlideApp {
  /**
   * Private constructor: every member is static, so no instances are made.
   */
  private GlideApp() { }

  /** See {@link com.bumptech.glide.Glide#init(android.content.Context, com.bumptech.glide.GlideBuilder)} */
  public static void init(Context context, GlideBuilder builder) {
    Glide.init(context, builder);
  }

  /** See {@link com.bumptech.glide.Glide#init(com.bumptech.glide.Glide)} */
  @Deprecated
  public static void init(Glide glide) {
    Glide.init(glide);
  }

  /** See {@link com.bumptech.glide.Glide#isInitialized()}. */
  public static void isInitialized() {
    Glide.isInitialized();
  }

  /** See {@link com.bumptech.glide.Glide#get(android.content.Context)}.*/
  @NonNull
  public static Glide get(@NonNull Context context) {
    return Glide.get(context);
  }

  /** See {@link com.bumptech.glide.Glide#tearDown()}. */
  public static void tearDown() {
    // Clears Glide's singleton, and a later get or with call sets it up again.
    Glide.tearDown();
  }

  /** See {@link com.bumptech.glide.Glide#getPhotoCacheDir(android.content.Context)}. */
  @Nullable
  public static File getPhotoCacheDir(@NonNull Context context) {
    return Glide.getPhotoCacheDir(context);
  }

  /** See {@link com.bumptech.glide.Glide#getPhotoCacheDir(android.content.Context, java.lang.String)}. */
  @Nullable
  public static File getPhotoCacheDir(@NonNull Context context, @NonNull String cacheName) {
    return Glide.getPhotoCacheDir(context, cacheName);
  }

  /**
   * Passes straight through to Glide.enableHardwareBitmaps and holds no logic of its own.
   */
  public static void enableHardwareBitmaps() {
    Glide.enableHardwareBitmaps();
  }

  /** See {@link com.bumptech.glide.Glide#with(android.content.Context)}. */
  @NonNull
  public static GlideRequests with(@NonNull Context context) {
    // The cast is the only work done beyond forwarding: Glide.with returns a RequestManager, and
    // this narrows it to GlideRequests.
    return (GlideRequests) Glide.with(context);
  }

  /** See {@link com.bumptech.glide.Glide#with(android.app.Activity)}. */
  @NonNull
  @Deprecated
  public static GlideRequests with(@NonNull Activity activity) {
    return (GlideRequests) Glide.with(activity);
  }

  /** See {@link com.bumptech.glide.Glide#with(androidx.fragment.app.FragmentActivity)}. */
  @NonNull
  public static GlideRequests with(@NonNull FragmentActivity activity) {
    return (GlideRequests) Glide.with(activity);
  }

  /** See {@link com.bumptech.glide.Glide#with(androidx.fragment.app.Fragment)}. */
  @NonNull
  public static GlideRequests with(@NonNull Fragment fragment) {
    return (GlideRequests) Glide.with(fragment);
  }

  /** See {@link com.bumptech.glide.Glide#with(android.app.Fragment)}. */
  @NonNull
  @Deprecated
  public static GlideRequests with(@NonNull android.app.Fragment fragment) {
    return (GlideRequests) Glide.with(fragment);
  }

  /** See {@link com.bumptech.glide.Glide#with(android.view.View)}. */
  @NonNull
  public static GlideRequests with(@NonNull View view) {
    return (GlideRequests) Glide.with(view);
  }
}
