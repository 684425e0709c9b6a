/*
 * Decides after a session whether to ask the player for an in-app review, then launches the Play
 * review flow. It goes ahead only when the given player is the signed-in one, the session is the
 * latest recorded, this app version hasn't been prompted yet and the session count passes the
 * modulo test. The version is stored before the flow is requested, so a failed request isn't
 * retried in the same version.
 */
package com.miletor.basketball.redesign.utils

import androidx.appcompat.app.AppCompatActivity
import com.google.android.play.core.review.ReviewManagerFactory
import com.miletor.shared.modules.ServiceHub
import com.miletor.shared.services.AndroidFirestorePersistenceService_

object AppReviewHandler {

    private fun showAppReview(activity: AppCompatActivity) {
        val manager = ReviewManagerFactory.create(activity.baseContext)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val reviewInfo = task.result
                val flow = manager.launchReviewFlow(activity, reviewInfo)
                flow.addOnCompleteListener { _ ->
                }
            } else {
                task.exception?.localizedMessage
            }
        }
    }

    fun requestAppReview(activity: AppCompatActivity, sessionId: String, playerId: String) {
        val currentPlayer = AndroidFirestorePersistenceService_.getInstance_(activity).currentPlayer
        if (currentPlayer?.identifier != playerId) return
        val lastSessionId = ServiceHub.getInstance(activity).getLastSessionId()
        // A missing count defaults to 0, and a non-numeric value casts to null, which blocks the
        // prompt.
        val sessionCount =
            currentPlayer.statistics.getOrDefault("sessionCount", 0) as? Number

        fun requestReview() {
            AppPreferences.apply {
                // Session counts 1, 11, 21 and so on pass, since count % 10 == 1.
                if (sessionCount?.toInt() != null && lastSessionId == sessionId &&
                    appVersion != lastVersionPromptedForReview &&
                    sessionCount.toInt() % 10 == 1
                ) {
                    lastVersionPromptedForReview = appVersion
                    showAppReview(activity)
                }
            }
        }

        requestReview()
    }

}
