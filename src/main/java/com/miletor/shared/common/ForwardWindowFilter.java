/*
 * Accepts samples whose bin lies in the 64 bins just above the base, excluding the base itself;
 * e.g. base 100 passes bins 101 through 164.
 */
package com.miletor.shared.common;

import java.util.function.Predicate;

public class ForwardWindowFilter implements Predicate<AccelSample> {

    final int base;

    public ForwardWindowFilter(int base) {
        this.base = base;
    }

    public boolean isInUpperWindow(AccelSample accelSample) {
        return accelSample.bin > (base)
                && accelSample.bin <= base + 64;
    }

    @Override
    public boolean test(AccelSample accelSample) {
        return isInUpperWindow(accelSample);
    }
}
