package com.miletor.basketball.redesign.viewmodels.base

import ck.e_2
import ck.g_2

import com.miletor.basketball.redesign.models.RemoteConfigItem
import com.miletor.basketball.redesign.utils.RemoteConfigModule

import kotlinx.coroutines.flow.combine

abstract class RemoteConfigItemsContainer<T : RemoteConfigItem> {
    protected val TAG = this::class.java.simpleName

    protected abstract val key: String
    protected abstract val typeToken: com.google.gson.reflect.a_2<List<T>>

    /**
     * Parsed once, on first access. The type token carries the List<T> element type, which
     * generics erasure would otherwise hide from the parser.
     */
    protected val allItems: e_2<List<T>> by lazy {
        val gson = com.google.gson.e_2()
            .c()
            .b()

        g_2.y(RemoteConfigModule.instance.getValue(key)) {
            gson.l<List<T>>(it.a(), typeToken.type)
        }
    }

    // Only the items whose visibility flow currently emits true
    val items: e_2<List<T>> by lazy {
        // Flags arrive in item order, so each flag filters its own item and the list order is
        // kept.
        g_2.E(allItems) { items ->
            combine(items.map { it.isVisible }) { visible ->
                items.take(visible.size).mapIndexed { idx, item ->
                    if (visible[idx]) item else null
                }.filterNotNull()
            }
        }
    }
}
