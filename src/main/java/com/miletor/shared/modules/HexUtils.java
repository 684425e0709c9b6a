/*
 * Converts a hex string into bytes, two characters per byte.
 */
package com.miletor.shared.modules;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Collection;

import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

public abstract class HexUtils {

    // Splits the string into two-character chunks and parses each one as a hex byte
    public static final byte[] hexToBytes(String hex) {
        Iterable iterable = StringsKt.chunked(hex, 2);
        // The initial capacity is the chunk count.
        Collection collection = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(iterable, 10));
        for (String chunk : (Iterable<String>) iterable) {
            String upper = chunk.toUpperCase();
            // The parsed int is narrowed to a byte, so "FF" gives 255, which becomes -1. An
            // odd-length input leaves a one-character last chunk, for example "ABC" gives -85 and
            // 12. Non-hex characters throw `NumberFormatException`.
            collection.add((byte) Integer.parseInt(upper, CharsKt.checkRadix(16)));
        }
        return CollectionsKt.toByteArray(collection);
    }
}
