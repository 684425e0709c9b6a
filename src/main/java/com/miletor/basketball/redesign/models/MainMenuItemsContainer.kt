/*
 * Holds the main-menu items from the remote-config key main_menu in one lazily created instance
 * and filters them by each item's accessibility flow.
 */
package com.miletor.basketball.redesign.models

import com.google.gson.reflect.TypeToken
import com.miletor.basketball.redesign.viewmodels.base.RemoteConfigItemsContainer
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

class MainMenuItemsContainer private constructor() :
        RemoteConfigItemsContainer<MainMenuItem>() {

    override val key = "main_menu"

    override val typeToken = object : TypeToken<List<MainMenuItem>>() {}

    @OptIn(ExperimentalCoroutinesApi::class)
    val accessibleItems: Flow<List<MainMenuItem>> by lazy {
        // flatMapLatest drops the previous combine when a new item list arrives, and the empty
        // case is answered directly so it still emits an empty list.
        allItems.flatMapLatest { items ->
            if (items.isEmpty()) return@flatMapLatest flowOf(emptyList<MainMenuItem>())
            val visibilityFlows = items.map { it.isAccessible }
            // zip pairs each item with its flag in list order, so the result keeps the config
            // order.
            combine(visibilityFlows) { visibilities ->
                items.zip(visibilities) { item, isVisible ->
                    if (isVisible) item else null
                }.filterNotNull()
            }
        }
    }

    companion object {

        val instance: MainMenuItemsContainer by lazy { MainMenuItemsContainer() }
    }
}
