/*
 * Builds game modules from raw maps and keeps them in one LiveData list held in the companion, so
 * every instance and caller shares the same list. loadGameModules turns each map into a module
 * with its submodules and merges the results in through addModules. The lookup methods then read
 * or observe that list. The setValue calls must run on the main thread.
 */
package com.miletor.shared.model.android

import android.content.res.AssetManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.miletor.shared.model.GameModule

class GameModules2(private val assetManager: AssetManager) {

    companion object {
        private val gameModules = MutableLiveData<List<GameModule2>>(emptyList())
        private val TAG: String = GameModules2::class.java.simpleName

        /**
         * Appends the new modules after the current ones and drops duplicates by equals, keeping
         * the first occurrence, so loading the same modules again leaves the list unchanged.
         */
        fun addModules(modules: Collection<GameModule2>) {
            val newModules = mutableListOf<GameModule2>()
            gameModules.value?.let {
                newModules.addAll(it)
            }
            newModules.addAll(modules)
            val distinctModules = newModules.distinct()
            gameModules.value = distinctModules
        }


        /**
         * Keeps only modules the predicate rejects; the default predicate removes every module.
         */
        fun clearModules(predicate: (GameModule) -> Boolean = {true}) {
            gameModules.value = gameModules.value?.filter { m -> !predicate(m)}
        }

        fun getModules(predicate: (GameModule2) -> Boolean): LiveData<List<GameModule2>?> {
            // The result is seeded with the current matches so observers get data at once. It is
            // then re-filtered on each later change while it has an active observer, and postValue
            // delivers those updates asynchronously.
            var out = MediatorLiveData<List<GameModule2>?>()
            gameModules.value?.filter{m -> predicate(m)}?.let {
                out.value = it
            }

            out.addSource(gameModules) {modules ->
                out.postValue(modules.filter { m -> predicate(m) })
            }
            return out
        }

        /**
         * The multiplayer text is compared case-insensitively, and with the default null
         * challengeId only modules without a challenge id match.
         */
        fun getModule(shortName: String, multiPlayer:String = "single", persistenceEnabled: Boolean = true, challengeId: String? = null): GameModule2? {
            return gameModules.value?.find {m ->
                m.abbr ==shortName && m.multiplayer.toString().lowercase() == multiPlayer.lowercase() &&
                        m.isPersistence == persistenceEnabled &&
                        m.challengeId == challengeId
            }
        }

    }


    /**
     * A required key that is missing or has the wrong type throws; only persistence and
     * subscriptionRequired default to true when absent.
     */
    private fun gameModuleWithField(values: Map<String, Any?>) : GameModule2 {
        val mod = GameModule2 (
            assetManager = assetManager,
            shortName = values["shortName"] as String,
            group = values["group"] as String,
            ballCount = values["ballCount"] as Int,
            multiplayer = values["multiplayer"] as String,
            file = values["file"] as? String,
            persistence = values.getOrElse("persistence") { true } as Boolean,
            requiresSubscription = values.getOrElse("subscriptionRequired") {true} as Boolean,
            visuals = values["visuals"] as String,
            playable = values["playable"] as Boolean,
            algorithmVersion = values["algorithmVersion"] as Int,
            autoPlay = values["autoPlay"] as Boolean,
            highScoreTit = values["highScoreTitle"] as String,
            sqls = values["sql"] as? Map<String, String>
        )
        return handleSubModules(values["submodules"] as? Map<String, List<String>>, mod)
    }

    private fun handleSubModules(values: Map<String, List<String>>?, mod: GameModule2): GameModule2 {
        var outSubModules = mutableListOf<GameSubModule2>()
        // Each entry maps a description to a list of id and css. For abbr X and the list "3", "a",
        // the submodule gets id 3 and name X3.
        values?.forEach {(name, moduleImf) ->
            val sm = GameSubModule2(
                    id = moduleImf[0] .toInt(),
                    name = mod.abbr + moduleImf[0], //to ensure uniqueness
                    description = name,
                    css = moduleImf[1],
                    mod = mod
            )
            outSubModules.add(sm)
        }

        // The submodules refer to mod as it was before this copy, not to the returned module.
        return mod.copy(subModules = outSubModules)
    }

    fun loadGameModules(rawModules: List<Any>) {
        val loadedModules = mutableListOf<GameModule2>()
        rawModules.forEach { rawModule->
            loadedModules.add(gameModuleWithField(rawModule as Map<String, Any>))
        }
        GameModules2.addModules(loadedModules)
    }

    fun getModule(shortName: String, multiPlayer:String="single", persistenceEnabled: Boolean=true): GameModule2? {
        return GameModules2.getModule(shortName, multiPlayer, persistenceEnabled)
    }

    fun getModule(idx: Int): GameModule2? {
        // Throws for an index outside 0 until size().
        return gameModules.value?.get(idx)
    }

    fun size() = gameModules.value?.size?:0
}
