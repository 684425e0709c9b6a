/*
 * Models one main-menu entry read from remote config and derives the home screen's data from its
 * group string. Visibility and accessibility merge the inherited visibility flow with the friends
 * module state, which gates multiplayer entries. Name, description and icon fall back to per-group
 * defaults when unset. The direction and the bundle carry the item onward as JSON plus one player
 * id.
 */
package com.miletor.basketball.redesign.models

import android.os.Bundle
import androidx.lifecycle.LiveData
import com.google.gson.GsonBuilder
import com.miletor.basketball.Application
import com.miletor.basketball.R
import com.miletor.basketball.redesign.utils.HomeDirections
import com.miletor.shared.model.android.GameModule2
import com.miletor.shared.model.android.GameModules2
import com.miletor.shared.modules.FriendsModule
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import java.util.Locale

class MainMenuItem : RemoteConfigItem() {

    var group: String = ""
    var modules: List<String>? = null

    var name: String? = null
    var shortName: String = ""
    var description: String? = null

    var segmentImage: String? = null
    var segmentVimeo: String? = null
    var segmentDescription: String? = null

    /**
     * Competition items are always hidden here, and multiplayer items show only when the friends
     * state is true, with null counting as false. For example, group "multiplayer" with state null
     * gives false even when the base flow emits true.
     */
    override val isVisible: Flow<Boolean>
        get() = super.isVisible.combine(FriendsModule.getValue(Application.instance.applicationContext).stateFlow) { isVisible, friendsModuleState ->
            isVisible && group != "competition" && (friendsModuleState ?: false || group != "multiplayer")
        }

    /**
     * This uses the same rule as isVisible but without the competition exclusion, so competition
     * items stay accessible while hidden.
     */
    val isAccessible: Flow<Boolean>
        get() = super.isVisible.combine(FriendsModule.getValue(Application.instance.applicationContext).stateFlow) { isVisible, friendsModuleState ->
            isVisible && (friendsModuleState ?: false || group != "multiplayer")
        }

    val bundle: Bundle
        get() {
        val bundle = Bundle()

        val gson = GsonBuilder().serializeNulls().create()

        val mainMenuItemJson = gson.toJson(this, MainMenuItem::class.java)
        // Items in the no_tracking group use the fixed id "casual" instead of reading the current
        // player.
        val playerId =
            if (group == "no_tracking") "casual"
            else AndroidFirestorePersistenceService_.getInstance_(
                    Application.instance.applicationContext
                )
                    .currentPlayer
                    .identifier

        bundle.putString("menuItem", mainMenuItemJson)
        bundle.putStringArray("playerIds", arrayOf(playerId))

        return bundle
    }

    /**
     * Only this check lowercases the group, so "Multiplayer" still routes to ADD_PLAYERS, while
     * the other group matches are case-sensitive.
     */
    val direction: HomeDirections
        get() = if (group.lowercase() == "multiplayer") HomeDirections.ADD_PLAYERS else HomeDirections.SESSION_MODE

    /**
     * A configured name wins and is uppercased in the default locale; an unknown group with no
     * name gives null.
     */
    val displayName: String?
        get() = name?.uppercase(Locale.getDefault())
            ?: when (group) {
                "single_player" -> "SOLO"
                "multiplayer"   -> "MULTIPLAYER"
                "remote_multi"  -> "REMOTE_MULTI"
                "no_tracking"   -> "CASUAL"
                "competition"   -> "COMPETITION"
                else            -> null
            }

    val displayDescription: String?
        get() = description
            ?: when (group) {
                "single_player" -> "Record your stats and track your improvement"
                "multiplayer"   -> "Play with others while sharing a ball"
                "remote_multi"   -> "Play with others while at separate courts"
                "no_tracking"   -> "Play without recording your stats"
                else            -> null
            }

    val icon: Int
        get() =
            when (group) {
                "single_player" -> R.drawable.ic_user_black
                "multiplayer" -> R.drawable.ic_multiplayer_black
                "remote_multi" -> R.drawable.ic_remote_users
                "no_tracking" -> R.drawable.ic_waves
                "competition" -> R.drawable.ic_remote_users
                else              -> R.drawable.ic_user_black
            }

    /**
     * A null modules list admits every module of this group, while a non-null list filters by
     * abbreviation, so an empty list yields none.
     */
    val gameModules: LiveData<List<GameModule2>?>
        get() = GameModules2.getModules { module ->
            module.group == group && (modules?.contains(module.abbr) ?: true)
        }

    val shouldShowModuleContent: Boolean
        get() = this.segmentImage != null ||
                this.segmentDescription != null ||
                this.segmentVimeo != null
}
