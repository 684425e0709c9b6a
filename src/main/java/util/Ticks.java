package util;

import com.google.common.base.Ticker;

/**
 * The tick source behind {@link Clock}: a monotonic reading in nanoseconds, only meaningful as a
 * difference between two reads.
 */
public final class Ticks {

    private Ticks() {
    }

    public static long read() {
        return Ticker.systemTicker().read();
    }

}
