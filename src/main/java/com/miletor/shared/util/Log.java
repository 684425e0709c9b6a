/*
 * Routes log lines through a replaceable Delegate that gets a numeric priority, a tag and the
 * text. The priorities 2 to 6 used here match android.util.Log's VERBOSE, DEBUG, INFO, WARN and
 * ERROR values, so LogDelegate can pass them straight to android.util.Log.println. The default
 * delegate ignores them and prints "[tag] message" to standard output. The synchronized methods
 * lock on the class, so lines from several threads reach the delegate one at a time.
 */
package com.miletor.shared.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class Log {
    /**
     * Returns 0 for every line, so a caller's return value means nothing until a real delegate is
     * set.
     */
    public static Delegate delegate = new Delegate(){
        @Override
        public int print(int priority, String tag, String msg) {
            System.out.println("[" + tag + "] " + msg);
            return 0;
        }
    };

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

    /**
     * Whether debug and verbose lines are wanted; callers test these before building a costly
     * message.
     */
    public static boolean DEBUG = true;
    public static boolean VERBOSE = false;

    /**
     * Short forms in android.util.Log's spelling, for the callers written against it. The
     * Throwable forms append the stack trace to the message.
     */
    public static int d(String tag, String msg) {
        return debug(tag, msg);
    }

    public static int i(String tag, String msg) {
        return info(tag, msg);
    }

    public static int w(String tag, String msg) {
        return warn(tag, msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return warn(tag, msg + '\n' + stackTrace(tr));
    }

    public static int e(String tag, String msg, Throwable tr) {
        return error(tag, msg + '\n' + stackTrace(tr));
    }

    /**
     * v prints whatever it is given; neither VERBOSE nor DEBUG is read anywhere in this class.
     */
    public static synchronized int v(String tag, String msg) {
        return delegate.print(2, tag, msg);
    }

    /**
     * Renders the trace into memory; a null tr gives an empty string, so w and e then log msg
     * followed by a bare newline.
     */
    private static String stackTrace(Throwable tr) {
        StringWriter out = new StringWriter();
        if (tr != null) {
            tr.printStackTrace(new PrintWriter(out));
        }
        return out.toString();
    }

    public interface Delegate {
        int print(int level, String tag, String message);
    }
}
