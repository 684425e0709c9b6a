/*
 * Exposes the active weekly challenge through a chain of MediatorLiveData. The hub's challenge map
 * feeds `challenge`, which feeds `targets`, which in turn feeds `completedTargets`. Each stage
 * reacts only to the one before it and publishes with postValue, so its update reaches the main
 * thread asynchronously. `navigate` opens HomeActivity with an extra naming the weekly challenge
 * section.
 */
package com.miletor.basketball.redesign.viewmodels.home

import android.content.Context
import android.content.Intent

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel

import com.miletor.basketball.Application
import com.miletor.basketball.redesign.activities.HomeActivity
import com.miletor.shared.modules.ServiceHub
import com.miletor.shared.modules.SessionProgressModule.SessionInfo

class WeeklyChallengeViewModel(
): ViewModel() {

    private val weeklyChallengeModule: ServiceHub = ServiceHub.getInstance(Application.instance)

    val challenge: LiveData<SessionInfo?> = MediatorLiveData<SessionInfo?>().apply {
        addSource(weeklyChallengeModule.challengesLiveData) {
            // If several sessions are active, only the first in the map's iteration order is kept;
            // if none is active, null is posted.
            postValue(it.values.firstOrNull { ss -> ss.isActive() })
        }
    }

    val targets: LiveData<List<SessionInfo.WeekProgress>> = MediatorLiveData<List<SessionInfo.WeekProgress>>().apply {
        addSource(challenge) {
            // A null challenge or null weeks becomes an empty list, so `targets` and
            // `completedTargets` only ever post lists.
            postValue(it?.weeks?.filterIsInstance<SessionInfo.WeekProgress>() ?: listOf())
        }
    }

    val completedTargets: LiveData<List<SessionInfo.WeekProgress>> = MediatorLiveData<List<SessionInfo.WeekProgress>>().apply {
        addSource(targets) {
            postValue(it.filter { week -> week.reached })
        }
    }

    fun navigate(context: Context) {
        Intent(context, HomeActivity::class.java)
            .apply {
                putExtra("HOME_DIRECTION", "WEEKLY_CHALLENGE")
            }.also {
                context.startActivity(it)
            }
    }
}
