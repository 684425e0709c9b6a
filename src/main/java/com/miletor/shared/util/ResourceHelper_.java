/*
 * Builds ResourceHelper instances through static factories and copies the given Context into the
 * inherited context field that the string lookups read; rebind swaps that Context later. setR is
 * not called here, so it must still be called before any string or drawable lookup.
 */
package com.miletor.shared.util;

import android.content.Context;

public final class ResourceHelper_ extends ResourceHelper {
  private Context context_;
  private Object rootFragment_;

  private ResourceHelper_(Context context) {
    context_ = context;
    init_();
  }

  public static ResourceHelper_ getInstance_(Context context) {
    return new ResourceHelper_(context);
  }

  public void rebind(Context context) {
    context_ = context;
    init_();
  }

  public static ResourceHelper_ getInstance_(Context context, Object rootFragment) {
    return new ResourceHelper_(context, rootFragment);
  }

  private ResourceHelper_(Context context, Object rootFragment) {
    context_ = context;
    rootFragment_ = rootFragment;
    init_();
  }

  /**
   * Every constructor and rebind ends here, keeping the inherited field in step with context_.
   */
  private void init_() {
    context = context_;
  }
}
