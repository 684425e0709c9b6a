/*
 * Wrap factory that turns each Java object it wraps for scripts into an InterceptNativeObject, so
 * script writes to Observable objects notify their observers.
 */
package com.miletor.shared.javascript.rhino;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrapFactory;

public class InterceptWrapFactory extends WrapFactory {
    @Override
    public Scriptable wrapAsJavaObject(Context cx, Scriptable scope,
            Object javaObject, Class<?> staticType) {
        return new InterceptNativeObject(scope, javaObject, staticType);
    }
}
