/*
 * Presents an array of enum constants as a List whose membership and index lookups use each
 * constant's ordinal instead of scanning the array. contains, indexOf and lastIndexOf return false
 * or -1 for non-enum arguments, then delegate to the ordinal checks. Those checks succeed only
 * when the array slot at that ordinal holds the very same constant.
 */
package app.enums;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

import kotlin.collections.AbstractList;
import kotlin.collections.ArraysKt;

final class EnumEntriesList extends AbstractList implements EnumEntries, Serializable {
    /**
     * Stored as passed, without copying, so the list reflects the caller's array.
     */
    private final Enum[] entries;

    public EnumEntriesList(Enum[] entries) {
        super();
        Intrinsics.checkNotNullParameter(entries, "entries");
        this.entries = entries;
    }

    public boolean containsElement(Enum element) {
        Intrinsics.checkNotNullParameter(element, "element");
        // Identity check at the constant's own ordinal; getOrNull gives null for an ordinal
        // outside the array, e.g. ordinal 5 with 3 entries, so the result is false.
        return (Enum)ArraysKt.getOrNull(this.entries, element.ordinal()) == element;
    }

    @Override
    public Enum get(int index) {
        if (index < 0 || index >= this.entries.length) throw new IndexOutOfBoundsException("index: " + index + ", size: " + this.entries.length);
        return this.entries[index];
    }

    public int ordinalIndexOf(Enum element) {
        Intrinsics.checkNotNullParameter(element, "element");
        int ordinal = element.ordinal();
        // Returns the ordinal itself as the index, which holds only because the array slot
        // matched; a constant stored at a different position yields -1.
        return ((Enum)ArraysKt.getOrNull(this.entries, ordinal) != element) ? -1 : ordinal;
    }

    public int indexOfElement(Enum element) {
        Intrinsics.checkNotNullParameter(element, "element");
        return this.indexOf(element);
    }

    @Override
    public int getSize() {
        return this.entries.length;
    }

    @Override
    public final boolean contains(Object o) {
        if (!(o instanceof Enum)) {
            return false;
        }
        return containsElement((Enum) o);
    }

    @Override
    public final int indexOf(Object o) {
        if (!(o instanceof Enum)) {
            return -1;
        }
        return ordinalIndexOf((Enum) o);
    }

    @Override
    public final int lastIndexOf(Object o) {
        if (!(o instanceof Enum)) {
            return -1;
        }
        // Goes through indexOf to the same ordinal lookup, so first and last index are always
        // equal.
        return indexOfElement((Enum) o);
    }
}
