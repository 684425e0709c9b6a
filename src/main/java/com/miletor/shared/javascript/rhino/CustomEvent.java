/*
 * Event that also carries a script object of extra details. Scripts see that object as the details
 * property when one is set, and every other name falls back to the Event lookup.
 */
package com.miletor.shared.javascript.rhino;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class CustomEvent extends Event {
    public ScriptableObject details;

    public CustomEvent() { }

    public CustomEvent(String type, ScriptableObject details) {
        super(type);
        this.details = details;
    }

    @Override
    public Object get(String name, Scriptable s) {
        if (name.equals("details") && details != null) {
            return details;
        }
        return super.get(name, s);
    }

    @Override
    public Object get(String name) {
        // The single-argument lookup reads the named property straight from details, not from this
        // event.
        return details.get(name);
    }
}
