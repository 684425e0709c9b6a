/*
 * Keeps the signed-in player's teams in teams and lets the player leave one. getTeams empties the
 * list, reads the player through the persistence service and posts its teams; it runs at init and
 * after each leave.
 */
package com.miletor.basketball.redesign.viewmodels.profile

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.miletor.basketball.Application
import com.miletor.basketball.redesign.utils.SingleLiveData
import com.miletor.shared.model.Player
import com.miletor.shared.model.Team
import com.miletor.shared.services.AndroidFirestorePersistenceService_

class MyTeamsViewModel(application: Application) : AndroidViewModel(application){

    val application = application

    val error = SingleLiveData<Exception>()

    val teams = MutableLiveData<List<Team>>(mutableListOf())

    /**
     * The player document is read once per call. Leaving sets the team entry to
     * false rather than removing the key.
     */
    fun leaveTeam(teamId: String) {
            FirebaseFirestore.getInstance()
                .document("/players/$playerId")
                .get()
                .addOnSuccessListener { snap ->
                    snap?:return@addOnSuccessListener
                    snap.reference
                        .update("teams.$teamId", false)
                    getTeams()
                }
    }


    /**
     * Declared before the init block, so it is set when getTeams first runs during construction.
     */
    val playerId = FirebaseAuth.getInstance().currentUser!!.uid

    fun getTeams() {
        // Assigning value directly requires the main thread, unlike the postValue below.
        teams.value = mutableListOf()

        // The result is cast to Player, so the lookup must return one or the cast throws.
        val player = AndroidFirestorePersistenceService_.getInstance_(application.applicationContext)
            .get(playerId, Player::class.java) as Player

        teams.postValue(player.teams)
    }


    init {
        getTeams()
    }



}
