/*
 * Static front for crash-report calls: each static method forwards to whatever Delegate sits in
 * the public delegate field. Until that field is replaced, every call only writes a warning
 * through Log and keeps nothing. The static methods are synchronized on the class, so forwarded
 * calls never overlap one another, though assigning delegate itself takes no lock.
 */
package com.miletor.shared.util;

import java.util.Map;

public class Crashlytics {
	private static String TAG = "Crashlytics";

	/**
	 * Set a working Delegate here early at startup; anything reported before that is dropped apart
	 * from the warning line.
	 */
	public static Delegate delegate = new Delegate() {

		public void setCustomValue(String key, String value) {
			Log.warn(TAG, "No crashlytics delegate set");
		}
		public void setCustomValue(String key, Number value) {
			Log.warn(TAG, "No crashlytics delegate set");
		}
		public void setCustomValue(String key, Boolean value) {
			Log.warn(TAG, "No crashlytics delegate set");
		}

		public void log(String msg) {
			Log.warn(TAG, "No crashlytics delegate set");
		}

		public void record(Exception e) {
			Log.warn(TAG, "No crashlytics delegate set");
		}

		public void setCustomKeysAndValues(Map<String, Object> newCustomKeys) {
			Log.warn(TAG, "No crashlytics delegate set");
		}
		public void setUserId(String userId) {
			Log.warn(TAG, "No crashlytics delegate set");
		}

	};

	public static synchronized void log(String msg) {
		delegate.log(msg);
	}

	public static synchronized void record(Exception e) {
		delegate.record(e);
	}

	public static synchronized void setCustomKeysAndValues(Map<String, Object> newCustomKeys) {
		delegate.setCustomKeysAndValues(newCustomKeys);
	}

	/**
	 * The three setCustomValue overloads are chosen at compile time by the value's static type, so
	 * a null literal needs a cast to pick one.
	 */
	public static synchronized void setCustomValue(String key, String value) {
		delegate.setCustomValue(key, value);
	}
	public static synchronized void setUserId(String userId) {
		delegate.setUserId(userId);
	}

	public static synchronized void setCustomValue(String key, Number value) {
		delegate.setCustomValue(key, value);
	}
	public static synchronized void setCustomValue(String key, Boolean value) {
		delegate.setCustomValue(key, value);
	}

	/**
	 * A delegate must supply all seven methods, since none has a default body.
	 */
	public interface Delegate {
		void setCustomValue(String key, String value);
		void setCustomValue(String key, Number value);
		void setCustomValue(String key, Boolean value);
		void setUserId(String userId);
		void record(Exception e);
		void log(String msg);
		void setCustomKeysAndValues(Map<String, Object> newCustomKeys);
	}
}
