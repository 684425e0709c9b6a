package com.miletor.shared.util;

public abstract class Log {
    /**
     * The default writes "[tag] msg" to standard output and ignores the level. LogDelegate can be
     * assigned to route output to android.util.Log.
     */
    public static Delegate delegate = new Delegate(){
        @Override
        public int print(int priority, String tag, String msg) {
            System.out.println("[" + tag + "] " + msg);
            return 0;
        }
    };

    /**
     * Levels 3 to 6 match android.util.Log DEBUG, INFO, WARN and ERROR.
     */
    public static synchronized int debug(String tag, String text) {
        return delegate.print(3, tag, text);
    }

    public static synchronized int error(String tag, String text) {
        return delegate.print(6, tag, text);
    }

    public static synchronized int info(String tag, String msg) {
        return delegate.print(4, tag, msg);
    }

    public static synchronized int warn(String tag, String msg) {
        return delegate.print(5, tag, msg);
    }

    public interface Delegate {
        int print(int level, String tag, String message);
    }
}
