/*
 * Decodes a JSON list from the remote config value under key into typed items with Gson, and
 * exposes only the items whose visibility flows emit true. allItems decodes again on each config
 * emission. items switches to the newest list and drops the previous list's visibility
 * combination. Both flows are built lazily on first access.
 */
package com.miletor.basketball.redesign.viewmodels.base

import com.miletor.basketball.redesign.models.RemoteConfigItem
import com.miletor.basketball.redesign.utils.RemoteConfigModule

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

abstract class RemoteConfigItemsContainer<T : RemoteConfigItem> {
    protected val TAG = this::class.java.simpleName

    protected abstract val key: String
    protected abstract val typeToken: com.google.gson.reflect.TypeToken<List<T>>

    protected val allItems: Flow<List<T>> by lazy {
        val gson = com.google.gson.GsonBuilder()
            .serializeNulls()
            .create()

        RemoteConfigModule.instance.getValue(key).map {
            gson.fromJson<List<T>>(it.asString(), typeToken.type)
        }
    }

    // Only the items whose visibility flow currently emits true
    val items: Flow<List<T>> by lazy {
        allItems.flatMapLatest { items ->
            if (items.isEmpty()) return@flatMapLatest flowOf(emptyList<T>())
            // Emits only after every visibility flow has emitted once, and keeps list order: flags
            // [true, false, true] keep the first and third items.
            combine(items.map { it.isVisible }) { visible ->
                items.take(visible.size).mapIndexed { idx, item ->
                    if (visible[idx]) item else null
                }.filterNotNull()
            }
        }
    }
}
