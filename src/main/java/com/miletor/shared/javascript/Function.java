/*
 * Declares a named function, accepted by JavascriptWrapper.callFunction.
 */
package com.miletor.shared.javascript;

public interface Function {

    public String getName();

}
