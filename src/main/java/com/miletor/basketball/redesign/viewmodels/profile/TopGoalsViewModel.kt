/*
 * Loads the player-goal options from Firebase Remote Config and saves a chosen questionnaire id on
 * the current player. The init block parses the config value as a JSON array of strings into
 * unselected Options and posts them to goals, which the view reads through topGoals.
 * saveQuestionnaire sets the id on the player and passes the completion to store.
 */
package com.miletor.basketball.redesign.viewmodels.profile

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.miletor.basketball.Application
import com.miletor.basketball.redesign.ui.profile.Option
import com.miletor.shared.services.AndroidFirestorePersistenceService_

class TopGoalsViewModel(val application: Application) : AndroidViewModel(application) {

    val goals = MutableLiveData<List<Option>>()
    val persistenceService by lazy {
        AndroidFirestorePersistenceService_.getInstance_(
            application.applicationContext
        )
    }

    val topGoals: LiveData<List<Option>>
        get() = goals

    /**
     * Mutates the shared current player before storing it; the result arrives only through
     * completion.
     */
    fun saveQuestionnaire(
        questionnaireId: Long,
        completion: (success: Boolean) -> Unit
    ) {
        val player = persistenceService.currentPlayer
        player.setQuestionaire(questionnaireId)
        persistenceService.store(
                player,
                completion
        )
    }

    init {
        // A missing or blank value becomes null, so nothing is posted and goals keeps no value.
        val question =
            FirebaseRemoteConfig.getInstance().getString("questionnaire_player_goals").takeIf {it.isNotBlank()}
        question?.let {
            val optionsMapped = mutableListOf<Option>()
            // The anonymous TypeToken subclass keeps the List<String> type that erasure would
            // drop, so Gson can build the list.
            val type = object : TypeToken<List<String>>(){
            }.type
            val options = Gson().fromJson<List<String>>(question,
                type
            )
            // Each option takes the bit of its array position, as the fragment ORs the ids into one
            // bitmask. For example, the third string gets 4.
            options.forEachIndexed { index, s ->
                optionsMapped.add(
                        Option(s, false, 1 shl index)
                )
            }

            // Posted once, after every option has been built.
            goals.postValue(optionsMapped)
        }
    }
}
