/*
 * Selects bins from three adjacent zones: 75 bins up to and including start, every fifth bin after
 * start up to end, and a tail above end. For end at or above start the zones never overlap.
 */
package com.miletor.shared.common;

import java.util.function.Predicate;

public class ZoneFilter implements Predicate<AccelSample> {

    final int start;

    final int end;

    public ZoneFilter(int start, int end) {
        this.start = start;
        this.end = end;
    }

    private boolean isInFarZone(AccelSample accelSample) {

        // the tail above the step zone shrinks as the step zone grows
        int tailSize = 237 - (end - start) / 5;

        return accelSample.bin > (end)
                && accelSample.bin <= end + tailSize;
    }

    private boolean isInStepZone(AccelSample accelSample) {
        return accelSample.bin > start
                && accelSample.bin <= end
                && (accelSample.bin - start) % 5 == 0;
    }

    private boolean isInNearZone(AccelSample accelSample) {
        return accelSample.bin >= (start - 74)
                && accelSample.bin <= (start);
    }

    public boolean isInAnyZone(AccelSample accelSample) {
        return isInNearZone(accelSample) || isInStepZone(accelSample) || isInFarZone(accelSample);
    }

    @Override
    public boolean test(AccelSample accelSample) {
        return isInAnyZone(accelSample);
    }
}
