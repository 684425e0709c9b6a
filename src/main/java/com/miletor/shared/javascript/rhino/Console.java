/*
 * Script console that prints each logged message as a line on standard output.
 */
package com.miletor.shared.javascript.rhino;

public class Console implements com.miletor.shared.javascript.Console {

    @Override
    public void log(String message) {
        System.out.println(message);
    }

}
