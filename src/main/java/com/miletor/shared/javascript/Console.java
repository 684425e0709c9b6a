/*
 * Declares a logging sink that takes one message string.
 */
package com.miletor.shared.javascript;

public interface Console {

    void log(String message);
}
