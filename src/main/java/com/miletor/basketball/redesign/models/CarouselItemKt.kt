/*
 * Builds carousel lists that put the remote-config fixed items before a game module's intro items,
 * keeping only visible ones, and adds player helpers for shot counts and a demo flag. A shared
 * Json that ignores unknown keys parses the fixed items.
 */
@file:JvmName("CarouselItemKt")

package com.miletor.basketball.redesign.models

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.miletor.shared.model.GameModule
import com.miletor.shared.model.Player
import com.miletor.shared.model.Statistics
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

internal val json: Json = Json {
    ignoreUnknownKeys = true
}

/**
 * Decoded on first access from the "fixed_carousel_items" string, so later remote-config changes
 * are not seen; a parse failure throws and is retried on the next access.
 */
private val defaultCarouselItems: List<CarouselItem> by lazy {
    val fixedItems = FirebaseRemoteConfig.getInstance()
        .getString("fixed_carousel_items")
    return@lazy json.decodeFromString(ListSerializer(CarouselItem.serializer()), fixedItems)
}

val GameModule.carouselItems: List<CarouselItem>
    get() {
        // Each call builds a fresh list; a null intro adds nothing, and a malformed intro entry
        // throws from CarouselItem.from.
        val list = defaultCarouselItems.filter { it.isVisible }.toMutableList()
        list.addAll(
            intro?.mapNotNull { CarouselItem.from(it).let { if (it.isVisible) it else null } }
                ?: listOf()
        )
        return list
    }

val Player.hasTakenAnyShots: Boolean
    get() {
        val statistics = Statistics(statistics)
        val shots = statistics.stats("shots", 0)
        return shots.toInt() > 0
    }

/**
 * False when the config value is missing or not a Boolean.
 */
fun Player.isDemoUser(): Boolean = (getConfig("playerConfig.isDemoUser") as? Boolean) ?: false
