package com.miletor.shared.common;

import java.util.List;
import java.util.stream.Stream;

public abstract class ListStreams {
    /**
     * Streams the list itself; a null list throws NullPointerException.
     */
    public static <T> Stream<T> stream(List<T> list) {
        return list.stream();
    }
}
