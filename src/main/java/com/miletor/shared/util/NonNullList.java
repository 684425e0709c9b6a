package com.miletor.shared.util;

import java.util.ArrayList;
import java.util.Collection;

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
        // Collections that reject null queries may throw NullPointerException from remove(null),
        // which is ignored here.
        try {
            c.remove(null);
        } catch (NullPointerException npe) {}
        return super.addAll(c);
    }
}
