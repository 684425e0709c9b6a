/*
 * Lazily created singleton container of Announcement items under the "announcements" key; the
 * TypeToken keeps the List<Announcement> element type for Gson.
 */
package com.miletor.basketball.redesign.models

import com.google.gson.reflect.TypeToken
import com.miletor.basketball.redesign.viewmodels.base.RemoteConfigItemsContainer

class AnnouncementsContainer private constructor() : RemoteConfigItemsContainer<Announcement>() {
    override val key: String
        get() = "announcements"

    override val typeToken = object : TypeToken<List<Announcement>>() {}

    companion object {
        val instance by lazy { AnnouncementsContainer() }
    }
}
