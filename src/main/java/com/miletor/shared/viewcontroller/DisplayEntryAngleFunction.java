/*
 * Returns a shot's display entry angle as a double. Any argument that is not an
 * AbstractShootDelegate.Shot throws ClassCastException.
 */
package com.miletor.shared.viewcontroller;

import java.util.function.ToDoubleFunction;

public final class DisplayEntryAngleFunction implements ToDoubleFunction {
    @Override
    public final double applyAsDouble(Object obj) {
        return ((AbstractShootDelegate.Shot) obj).getDisplayEntryAngle();
    }
}
