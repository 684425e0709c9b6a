/*
 * Enumerates six court direction constants with no data or behaviour.
 */
package com.miletor.basketball.redesign.utils

enum class CourtDirections {
    SITE_DETAILS,
    OVERVIEW,
    MAP,
    CALIBRATION_DESCRIPTION,
    CHOOSE_COURT,
    CHOOSE_BASKET
}
