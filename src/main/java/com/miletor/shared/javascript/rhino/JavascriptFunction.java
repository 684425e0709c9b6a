/*
 * Base for Java callbacks that must be both a Rhino Function and the project's Function type.
 * Every Function and Scriptable method is a stub. Calls and construction return null, lookups
 * report nothing and return null, and writes, deletes and scope or prototype changes are ignored.
 * Subclasses override only the parts they need.
 */
package com.miletor.shared.javascript.rhino;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public abstract class JavascriptFunction implements Function, com.miletor.shared.javascript.Function {

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) { return null; }

    @Override
    public Scriptable construct(Context cx, Scriptable scope, Object[] args) { return null; }

    @Override
    public void delete(int index) { }

    @Override
    public void delete(String name) { }

    @Override
    public Object get(int index, Scriptable start) { return null; }

    @Override
    public Object get(String name, Scriptable start) { return null; }

    @Override
    public String getClassName() { return getClass().getSimpleName(); }

    @Override
    public Object getDefaultValue(Class<?> hint) { return null; }

    /**
     * The empty id array means scripts that enumerate this object see no properties.
     */
    @Override
    public Object[] getIds() { return new Object[0]; }

    @Override
    public Scriptable getParentScope() { return null; }

    @Override
    public Scriptable getPrototype() { return null; }

    @Override
    public boolean has(int index, Scriptable start) { return false; }

    @Override
    public boolean has(String name, Scriptable start) { return false; }

    /**
     * A script instanceof test against this object is always false.
     */
    @Override
    public boolean hasInstance(Scriptable instance) { return false; }

    @Override
    public void put(int index, Scriptable start, Object value) { }

    @Override
    public void put(String name, Scriptable start, Object value) { }

    @Override
    public void setParentScope(Scriptable parent) { }

    @Override
    public void setPrototype(Scriptable prototype) { }

}
