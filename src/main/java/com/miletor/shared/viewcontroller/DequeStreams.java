package com.miletor.shared.viewcontroller;

import java.util.ArrayDeque;
import java.util.stream.Stream;

public abstract class DequeStreams {
    /**
     * Sequential stream from head to tail, uses raw types.
     */
    public static Stream stream(ArrayDeque deque) {
        return deque.stream();
    }
}
