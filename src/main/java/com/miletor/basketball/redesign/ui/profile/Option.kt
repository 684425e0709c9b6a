/*
 * A selectable choice holding a name, a mutable selection flag and an id.
 */
package com.miletor.basketball.redesign.ui.profile

data class Option(val name: String, var isSelected: Boolean = false, val id: Int = 0)
