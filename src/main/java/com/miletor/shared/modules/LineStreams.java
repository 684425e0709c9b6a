package com.miletor.shared.modules;

import java.io.BufferedReader;
import java.util.stream.Stream;

public abstract class LineStreams {
    /**
     * The stream reads lazily, so the reader must stay open until the stream is consumed.
     */
    public static Stream<String> streamLines(BufferedReader reader) {
        return reader.lines();
    }
}
