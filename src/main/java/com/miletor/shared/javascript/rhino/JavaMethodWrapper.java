/*
 * Binds a reflected Java method to a target object so script code can call it through this
 * scriptable object. The call overloads pass a string prefix followed by either a string or a
 * script function, and callX passes any arguments. Script functions are wrapped in WrappedFunction
 * before invoking, and reflection failures are rethrown as script runtime errors. getMethod finds
 * which of this class's own call overloads matches the wrapped method's parameters, with the
 * project's Function type mapped to Rhino's.
 */
package com.miletor.shared.javascript.rhino;

import com.miletor.shared.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;

public class JavaMethodWrapper extends ScriptableObject {
    private static final String TAG = JavaMethodWrapper.class.getSimpleName();
    private Method method;
    private Object object;
    public JavaMethodWrapper(Object object, Method method) {
        this.method = method;
        this.object = object;
    }
    
    @Override
    public String getClassName() {
        Log.debug(TAG, "getClassName");
        return getClass().getSimpleName();
    }
    
    public Method getMethod() {
        Log.debug(TAG, "getMethod");
        // A target taking (String, project Function) becomes (String, Rhino Function) after
        // replaceAll, which matches call(String, Function).
        List<Class<?>> classes = Arrays.asList(method.getParameterTypes());
        Collections.replaceAll(classes, com.miletor.shared.javascript.Function.class, Function.class);
        Method ret = null;
        // The loop variable shadows the field, so inside the loop method is a public method of
        // this class, not the wrapped one. Only methods named call are checked, and the first
        // exact parameter match wins.
        for (Method method : getClass().getMethods()) {
            if (method.getName().equals("call")){
                if (Arrays.equals(method.getParameterTypes(), classes.toArray())) {
                    ret = method;
                    break;
                }
            }
        }
        
        // Here method is the wrapped method again. Null comes back when no overload matches, for
        // example for a target taking (int).
        if (ret == null) Log.debug(TAG, "method not found for params " + Arrays.asList(method.getParameterTypes()));
        
        return ret;
    }

    public void call(String prefix, Function func) {
        Log.debug(TAG, "calling wrapped function " + func.getClassName() + " on object " + prefix);
        try {
          Log.debug(TAG, Arrays.asList(method.getParameterTypes()) + " " + prefix.getClass() + " " + object.getClass());
          // invoke passes exactly two arguments, the prefix and the wrapped function, so the
          // target must take two parameters.
          method.invoke(object, prefix, new WrappedFunction(func));
        } catch (IllegalAccessException e) {
            // Invocation failures are passed on to the calling script as script errors.
            throw Context.throwAsScriptRuntimeEx(e);
        } catch (InvocationTargetException e) {
            throw Context.throwAsScriptRuntimeEx(e);
        }
    }

    public void call(String prefix, String params) {
        Log.debug(TAG, "calling wrapped function " + method.getName() + "(" + Arrays.asList(method.getParameterTypes()) + ") " + prefix + ", " + params);

        try {
            // Both strings go through unchanged as the two arguments.
            method.invoke(object, prefix, params);
        } catch (IllegalAccessException e) {
            throw Context.throwAsScriptRuntimeEx(e);
        } catch (InvocationTargetException e) {
            throw Context.throwAsScriptRuntimeEx(e);
        }
    }

    public void callX(Object... params) {
        // Replaces script functions in the caller's own array before the reflective call; other
        // values pass as given.
        for (int i = 0; i < params.length; i++) {
            Object param = params[i];
            if (param instanceof Function) {
                params[i] = new WrappedFunction((Function)param);

            }
        }

        try {
            // The array is spread as the method's arguments, so its length and types must fit the
            // target. A mismatch makes invoke throw IllegalArgumentException, which is not caught
            // here.
            method.invoke(object, params);
        } catch (IllegalAccessException e) {
            throw Context.throwAsScriptRuntimeEx(e);
        } catch (InvocationTargetException e) {
            throw Context.throwAsScriptRuntimeEx(e);
        }
    }
}
