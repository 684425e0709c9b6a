/*
 * Pairs each of three constants with an int code held in psm: 128, 129 and 130.
 */
package com.miletor.shared.equipment.model.impl;

enum PSM {
    PREFILTER(128),
    STREAM(129),
    SHOT_DETECTOR_UPDATE(130),
    ;
    final int psm;

    PSM(int psm) {
        this.psm = psm;
    }
}
