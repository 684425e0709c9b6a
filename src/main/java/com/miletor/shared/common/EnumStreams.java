package com.miletor.shared.common;

import java.util.EnumSet;
import java.util.stream.Stream;

public abstract class EnumStreams {
    /**
     * Uses raw types, so callers must cast each element to its enum type.
     */
    public static Stream stream(EnumSet enumSet) {
        return enumSet.stream();
    }
}
