package com.miletor.shared.viewcontroller;

import java.util.ArrayDeque;
import java.util.stream.Stream;

public abstract class DequeStreams {
    /**
     * Sequential stream from head to tail.
     */
    public static <T> Stream<T> stream(ArrayDeque<T> deque) {
        return deque.stream();
    }
}
