/*
 * Binds the shared remote-config container base to BoardItem, exposing one lazily created instance
 * with key "leaderboards".
 */
package com.miletor.basketball.redesign.models

import com.google.gson.reflect.TypeToken
import com.miletor.basketball.redesign.viewmodels.base.RemoteConfigItemsContainer

class BoardItemsContainer private constructor() : RemoteConfigItemsContainer<BoardItem>() {
    override val key: String = "leaderboards"

    /**
     * The anonymous subclass keeps the generic List<BoardItem> type at runtime, which a plain
     * class literal would erase.
     */
    override val typeToken: TypeToken<List<BoardItem>> =
        object : TypeToken<List<BoardItem>>() {}

    companion object {
        val instance: BoardItemsContainer by lazy {
            BoardItemsContainer()
        }
    }
}
