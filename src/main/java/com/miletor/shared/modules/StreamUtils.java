/*
 * Static helper that returns a sequential stream over an `ArrayList`.
 */
package com.miletor.shared.modules;

import java.util.ArrayList;
import java.util.stream.Stream;

public abstract class StreamUtils {

    public static <T> Stream<T> toStream(ArrayList<T> arrayList) {
        return arrayList.stream();
    }

}
