/*
 * Immutable value pairing an integer icon, a display name and an enabled flag.
 */
package com.miletor.basketball.redesign.ui.stats

internal data class ShareSessionType(val icon: Int, val name: String, val enabled: Boolean)
