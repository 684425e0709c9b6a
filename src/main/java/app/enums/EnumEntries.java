/*
 * List type for enum constants, also carrying Kotlin's mapped-collection marker.
 */
package app.enums;

import java.util.List;

import kotlin.jvm.internal.markers.KMappedMarker;

public interface EnumEntries extends List, KMappedMarker {
}
