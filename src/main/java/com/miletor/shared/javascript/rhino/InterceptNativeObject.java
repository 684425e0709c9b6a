/*
 * Script wrapper around a Java object. When the wrapped object is Observable, each property write
 * from script code notifies its observers with the written value. Writes to other objects behave
 * as in a plain NativeJavaObject.
 */
package com.miletor.shared.javascript.rhino;

import java.util.Observable;

import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;

public class InterceptNativeObject extends NativeJavaObject {
    private Observable observable;
    private boolean isObservable = false;

    public InterceptNativeObject(Scriptable scope, Object javaObject,
            Class<?> staticType) {
        super(scope, javaObject, staticType);
        if (javaObject instanceof Observable) {
            isObservable = true;
            observable = (Observable)javaObject;
        }
    }

    @Override
    public void put(String name, Scriptable start, Object value) {
        super.put(name, start, value); 
        // Notifying after the write lets observers see the new field value. Observable's own
        // notifyObservers reaches observers only while the changed flag is set, which Scoreboard's
        // override does.
        if (isObservable) observable.notifyObservers(value);
    }
}
