package com.miletor.shared.modules;

import collections.CollectionExtensions;

import java.util.ArrayList;
import java.util.Collection;

import strings.Radix;
import strings.StringExtensions;

public abstract class HexUtils {

    // Splits the string into two-character chunks and parses each one as a hex byte
    public static final byte[] hexToBytes(String $this$hexToBytes) {
        Iterable iterable = (Iterable) StringExtensions.chunked($this$hexToBytes, 2);
        Collection collection = new ArrayList<>(CollectionExtensions.sizeOrDefault(iterable, 10));
        for (String chunk : (Iterable<String>) iterable) {
            String upper = chunk.toUpperCase();
            collection.add((byte) Integer.parseInt(upper, Radix.check(16)));
        }
        return CollectionExtensions.toByteArray(collection);
    }
}
