/*
 * Accepts samples in a window of width bins ending at top inclusive, i.e. bins top-width+1 through
 * top; e.g. top 500 and width 64 pass bins 437 to 500.
 */
package com.miletor.shared.common;

import java.util.function.Predicate;

public class WindowFilter implements Predicate<AccelSample> {

    private final int top;

    private final int width;

    public WindowFilter(int top, int width) {
        this.top = top;
        this.width = width;
    }

    @Override
    public boolean test(AccelSample accelSample) {
        return isInWindow(accelSample);
    }

    public boolean isInWindow(AccelSample accelSample) {
        return accelSample.bin >= (top - width + 1)
                && accelSample.bin
                <= top;
    }
}
