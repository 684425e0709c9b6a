/*
 * Builds a Firestore session list repository for a player, then hands out its live data.
 */
package com.miletor.basketball.sessions

import androidx.lifecycle.ViewModel

class SessionListViewModel : ViewModel() {

  var limit: Long = 15

  interface SessionListRepository {

    val sessionListLiveData: SessionListLiveData?
  }

  private lateinit var sessionListRepository: SessionListRepository

  fun setPlayerId(playerId: String) {
    sessionListRepository = FirestoreSessionListRepository(playerId, limit)
  }

  /**
   * Call setPlayerId first; the lateinit repository throws otherwise.
   */
  fun getSessionListLiveData(): SessionListLiveData? {
    return sessionListRepository.sessionListLiveData
  }
}
