package app.enums;

import java.util.List;

import markers.KMappedMarker;

/**
 * A List view whose elements are enum constants.
 */
public interface EnumEntries extends List, KMappedMarker {
}
