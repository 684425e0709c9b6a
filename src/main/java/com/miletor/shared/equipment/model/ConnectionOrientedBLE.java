/*
 * Marker interface with no methods, used only to tag types.
 */
package com.miletor.shared.equipment.model;

public interface ConnectionOrientedBLE {
}
