/*
 * A mutable name paired with an optional description for one menu entry.
 */
package com.miletor.basketball.redesign.models

data class MenuItemModel constructor(var name: String, var desc: String? = null)
