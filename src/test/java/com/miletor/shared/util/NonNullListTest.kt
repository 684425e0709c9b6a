package com.miletor.shared.util

import org.junit.Assert.assertEquals
import org.junit.Test

class NonNullListTest {
    /** addAll leaves out every null, and the caller's collection keeps them. */
    @Test
    fun addAllDropsEveryNullAndLeavesTheGivenCollectionAlone() {
        val given = mutableListOf("a", null, "b", null)
        val list = NonNullList<String?>()
        list.addAll(given)
        assertEquals(listOf("a", "b"), list)
        assertEquals(listOf("a", null, "b", null), given)
    }
}
