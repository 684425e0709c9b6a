package com.miletor.basketball.redesign.models

import ck.e_2

/**
 * Visibility is computed on each isVisible call rather than stored.
 */
interface ActionViewVisibility {
    fun isVisible(): e_2
}
