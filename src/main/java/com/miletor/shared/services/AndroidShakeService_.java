/*
 * Builds shake services bound to an Android context. Each construction and each rebind runs init_,
 * which fetches a sensor service for the current context into the inherited field. getInstance_
 * returns a new object on every call rather than a shared one.
 */
package com.miletor.shared.services;

import android.content.Context;

public final class AndroidShakeService_ extends AndroidShakeService {
	private Context context_;
	private Object rootFragment_;

	private AndroidShakeService_(Context context) {
		context_ = context;
		init_();
	}

	public static AndroidShakeService_ getInstance_(Context context) {
		return new AndroidShakeService_(context);
	}

	/**
	 * Swapping the context alone would keep the sensor service tied to the old context, so init_
	 * runs again to fetch one for the new context.
	 */
	public void rebind(Context context) {
		context_ = context;
		init_();
	}

	public static AndroidShakeService_ getInstance_(Context context, Object rootFragment) {
		return new AndroidShakeService_(context, rootFragment);
	}

	private AndroidShakeService_(Context context, Object rootFragment) {
		context_ = context;
		rootFragment_ = rootFragment;
		init_();
	}

	private void init_() {
		sensorService = AndroidSensorService_.getInstance_(context_);
	}

}
