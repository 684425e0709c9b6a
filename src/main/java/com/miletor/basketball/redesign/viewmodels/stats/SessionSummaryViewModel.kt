/*
 * Loads one session by id through the persistence service and publishes progress in a state flow:
 * Idle, then Loading, then Loaded or Failed. Nothing happens until load is called, and a null id
 * fails at once. The final state is set inside the callback passed to get, which keeps only the
 * first session returned. The shot filter button flag is only ever switched on, when some shot is
 * marked ignored.
 */
package com.miletor.basketball.redesign.viewmodels.stats

import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.miletor.basketball.Application
import com.miletor.basketball.redesign.base.Failed
import com.miletor.basketball.redesign.base.Idle
import com.miletor.basketball.redesign.base.Loaded
import com.miletor.basketball.redesign.base.Loading
import com.miletor.basketball.redesign.base.LoadingState
import com.miletor.basketball.redesign.base.PrimaryLoadable
import com.miletor.shared.model.Player
import com.miletor.shared.model.Session
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import unnamed.getLocalizedString

class SessionSummaryViewModel(val sessionId: String?) : PrimaryLoadable<Session>{
    companion object{
        val TAG: String = SessionSummaryViewModel::class.java.simpleName
    }
    /**
     * Starts Idle; load sets Loading and then exactly one of Loaded or Failed.
     */
    override val state = MutableStateFlow<LoadingState<Session>>(Idle())
    val persistenceService: AndroidFirestorePersistenceService_ = AndroidFirestorePersistenceService_.getInstance_(Application.instance.applicationContext)
    /**
     * Read once when the view model is created.
     */
    val currentPlayer: Player = persistenceService.currentPlayer

    var isFromFriendProfile = false
    val showIgnoredShots = MutableLiveData<Boolean>(false)
    val showShotFilterButton = MutableLiveData<Boolean>(false)

    override suspend fun load() {
        state.update { Loading() }
        // A null id fails here without calling the persistence service.
        if (sessionId == null){
            state.update { Failed(Exception("null session Id")) }
            return
        }

        // Only the first session in the returned list is used; an empty list or a null first item
        // falls through to the run branch below.
        persistenceService.get(sessionId, Session::class.java, false, false){  sessions->
            sessions.firstOrNull()?.let { session ->
                if (session.shots.any { it.make == null }) {
                    Log.d(TAG, "Couldn't load data for session ${session.identifier}, nested properties not loaded")
                    state.update { Failed(Exception(getLocalizedString("please_try_again_later"))) }
                    return@get
                }

                // Never set back to false here, so it keeps its initial false unless some shot is
                // ignored; postValue may be called from any thread.
                if (session.shots.any { it.ignored == true  }){
                    showShotFilterButton.postValue(true)
                }

                Log.d(TAG, "session has players ${ session.players.map { it.identifier }}")
                state.update { Loaded(session) }
                return@get
            } ?: run {
                Log.d(TAG, "Couldn't load data for session $sessionId, got null object from persistence service")
                state.update { Failed(Exception(getLocalizedString("please_try_again_later"))) }
                return@get
            }
        }
    }

    override fun setException(e: Exception) {
        super<PrimaryLoadable>.setException(e)
    }

}
