/*
 * Stores practice items in a shared list and an id-keyed map. addItem writes to both, so a
 * duplicate id replaces the map entry while the list keeps both items.
 */
package com.miletor.basketball.practices

import com.miletor.basketball.practiceeditor.PracticeStepContent

import java.io.Serializable
import java.util.ArrayList
import java.util.HashMap

object PracticeContent {

    val ITEMS: MutableList<PracticeItem> = ArrayList()

    val ITEM_MAP: MutableMap<Int, PracticeItem> = HashMap()

    private fun addItem(item: PracticeItem) {
        ITEMS.add(item)
        ITEM_MAP[item.id] = item
    }

    private fun createPracticeItem(position: Int): PracticeItem {
        // Builds a placeholder named from its position, so 3 gives "Item 3", enabled, editable and
        // without steps.
        return PracticeItem(position, "Item " + position, false, true, null)
    }

    data class PracticeItem(val id: Int, var name: String?, var isDisabled: Boolean, val isEditable: Boolean, val steps: List<PracticeStepContent.PracticeStep>?) : Serializable {

        override fun toString(): String {
            return name ?: "no name"
        }
    }
}
