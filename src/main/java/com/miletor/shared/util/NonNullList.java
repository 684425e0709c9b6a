package com.miletor.shared.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class NonNullList<E> extends ArrayList<E> {
    /**
     * Null elements are dropped. Capacity is sized for the full varargs count, nulls included.
     */
    public NonNullList(E... elements) {
        super(elements.length);
        for (E elem : elements) {
            if (elem != null) {
                add(elem);
            }
        }
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        // The nulls are removed from a copy, every one of them, so the caller's collection stays
        // as it was.
        c = new ArrayList<E>(c);
        try {
            c.removeAll(Collections.singleton(null));
        } catch (NullPointerException npe) {}
        return super.addAll(c);
    }
}
