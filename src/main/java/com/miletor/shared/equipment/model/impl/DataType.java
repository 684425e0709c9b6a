/*
 * Ten package-private constants with no fields or behaviour.
 */
package com.miletor.shared.equipment.model.impl;

enum DataType {
    SHOT_END,
    FP_2CH,
    FP_3CH,
    RSSI,
    FLIGHT,
    TAIL_LEN,
    TAIL_FP,
    TAIL,
    MAG_LEN,
    MAG_DATA,
}
