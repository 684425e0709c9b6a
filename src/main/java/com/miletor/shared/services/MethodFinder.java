/*
 * Looks up a public method by name and parameter types, and returns null instead of throwing when
 * none matches.
 */
package com.miletor.shared.services;

import java.lang.reflect.Method;

public class MethodFinder {

    public static Method getMethod(Class clazz, String name, Class... parameterTypes) {
        Method m = null;
        try {
            m = clazz.getMethod(name, parameterTypes);

        } catch (NoSuchMethodException e) {
            // no such method: null is returned
        }
        return m;
    }

}
