/*
 * Localizes keys through a replaceable Delegate whose defaults return the key unchanged, or, with
 * args, use the key as a format string: localize("%d left", 3) gives "3 left".
 */
package com.miletor.shared.util;

public class Resource {
	private static String TAG = "Resource";

	public static Delegate delegate = new Delegate() {		
	};

	public static String localize(String key) {
		return delegate.localize(key);
	}
	public static String localize(String key, Object...args) {
		return delegate.localize(key, args);
	}

	public interface Delegate {
		default String localize(String key) {
			return key;
		}
		default String localize(String key, Object...args) {
			return String.format(key, args);
		}
	}
}
