/*
 * Lets an Android Intent be viewed as an Event through a dynamic proxy. Each call on the proxy
 * reaches invoke, which compares the called Method with four Event methods resolved once in the
 * static block and answers from the intent. Methods declared by Object get separate handling, and
 * any other method is passed on with method.invoke.
 */
package com.miletor.shared.services;

import android.content.Intent;
import android.os.BaseBundle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AndroidIntentInvocationHandler implements InvocationHandler {
    private static final Method getType;

    private static final Method getAction;
    private static final Method getValue;
    private static final Method getDetails;

    static {
        getType = MethodFinder.getMethod(Event.class, "getType");
        getAction = MethodFinder.getMethod(Event.class, "getAction");
        getValue = MethodFinder.getMethod(Event.class, "getValue", String.class);
        getDetails = MethodFinder.getMethod(Event.class, "getDetails");
    }

    protected Intent intent;

    public AndroidIntentInvocationHandler(Intent intent) {
        this.intent = intent;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
        if (method.equals(getAction)) {
            return intent.getAction().toString();
        }
        if (method.equals(getType)) {
            // the first category is the event type, the action serves as fallback
            Set<String> categories = intent.getCategories();
            if (categories != null && categories.size() > 0) {
                return categories.iterator().next();
            }
            return intent.getAction().toString();
        }
        if (method.equals(getValue)) {
            // An intent without extras answers null for every key.
            if (intent.getExtras() == null) {
                return null;
            }
            // The key is args[0].toString(), so a non-String argument is looked up by its string
            // form.
            return intent.getExtras().get(args[0].toString());
        }
        if (method.equals(getDetails)) {
            // Each call builds a new map, which is empty, not null, when the intent has no extras.
            Map<String, Object> map = new HashMap<>();
            BaseBundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    map.put(key, extras.get(key));
                }
            }
            return map;
        }
        if (method.getDeclaringClass() == Object.class) {
            // equals is true only when the argument is this same proxy object; hashCode and
            // toString run on the handler itself.
            if (method.getName().equals("equals")) {
                return proxy == args[0];
            }
            return method.invoke(this, args);
        }
        return method.invoke(proxy, args);
    }

    public Intent getIntent() {
        return intent;
    }
}
