/*
 * Holds a shared list of profile menu entries, filled once when the object is first accessed; each
 * entry pairs a string resource id with optional text.
 */
package com.miletor.basketball.profile

import androidx.annotation.StringRes
import com.miletor.basketball.R

object MenuContent {

    val ITEMS: MutableList<MenuItem> = ArrayList()

    data class MenuItem(

        val id: Int,

        val content: String?
    )

    init {
        addItem(createMenuItem(R.string.profile_friends, "No friends"))
        addItem(createMenuItem(R.string.profile_subscription, "Annual"))
        // The logout entry is added with null content.
        addItem(createMenuItem(R.string.profile_logout, null))
    }

    private fun addItem(item: MenuItem) {
        ITEMS.add(item)
    }

    private fun createMenuItem(
        @StringRes listId: Int,
        content: String?
    ): MenuItem =
        MenuItem(listId, content)

}
