/*
 * Pairs a flag for whether the exclusion applies with a text reason.
 */
package com.miletor.basketball.redesign.base

data class Exclusion(
    val isActive: Boolean,
    val rationale: String
)
