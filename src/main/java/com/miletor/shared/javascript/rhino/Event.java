/*
 * Script-visible event with a type string and a bubbles flag that starts true. Scripts read
 * event.type through get, and reading event.stopPropagation returns the event itself. Because the
 * event is Callable, calling that value runs call, which clears bubbles on the object the script
 * called it on.
 */
package com.miletor.shared.javascript.rhino;

import com.miletor.shared.javascript.JavascriptEvent;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class Event extends ScriptableObject implements JavascriptEvent, Callable {
    protected String type;
    boolean bubbles = true;

    public Event() { }

    public Event(String type) {
        this.type = type;
    }

	@Override
	public Object call(Context context, Scriptable scope, Scriptable object,
			Object[] args) {
		((Event)object).stopPropagation();
		return null;
	}
    
    @Override
    public Object get(String name) {
        // The single-argument lookup returns null for every name; script property access goes
        // through the two-argument get.
        return null;
    }

    @Override
    public Object get(String name, Scriptable s) {
        if ("type".equals(name)) return getType();
        else if ("stopPropagation".equals(name)) return this;

        return super.get(name, s);
    }

    @Override
    public String getClassName() {
        // Reports the runtime subclass name, so a GameEvent reports GameEvent.
        return getClass().getSimpleName();
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void stopPropagation() {
        bubbles = false;
    }

}
