/*
 * Package-private single-method interface, so it can be supplied as a lambda mapping three floats
 * to a float array.
 */
package com.miletor.shared.equipment.model.impl;

interface MagCal {
    float[] apply (float x, float y, float z);
}
