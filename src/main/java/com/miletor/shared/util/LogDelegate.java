/*
 * Sends each line to android.util.Log.println, passing the priority through unchanged and
 * returning its result.
 */
package com.miletor.shared.util;

public class LogDelegate implements Log.Delegate {
    @Override
    public int print(int priority, String tag, String msg) {
        return android.util.Log.println(priority, tag, msg);
    }
}
