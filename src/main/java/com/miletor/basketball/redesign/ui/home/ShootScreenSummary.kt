/*
 * Suspends until the view model's summary channel delivers a document, then loads that document as
 * a Session through the Firestore persistence service. For the first loaded session, it opens the
 * stats activity in session-summary mode with the session packed into a bundle.
 */
package com.miletor.basketball.redesign.ui.home

import android.content.Context
import android.content.Intent
import com.miletor.basketball.redesign.activities.MyStatsActivity
import com.miletor.basketball.redesign.viewmodels.home.ShootViewModel
import com.miletor.shared.model.Session
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import unnamed.sessionToBundle

suspend fun shootScreenSummary(
    viewModel: ShootViewModel,
    fragment: ShootSessionFragment,
    context: Context,
) {
    val document = viewModel.showSummary.receive()

    val persistence = AndroidFirestorePersistenceService_.getInstance_(fragment.requireContext())
    persistence.get(
        document,
        Session::class.java,
        false,
        false
    ) { result ->
        if (result != null) {
            // A null or empty result opens nothing and leaves the close flag unchanged.
            result.firstOrNull()?.let {
                val intent = Intent(context, MyStatsActivity::class.java)
                intent.putExtra("MY_STATS_DIRECTION", "SESSION_SUMMARY")
                intent.putExtra("bundle", sessionToBundle(it))
                context.startActivity(intent)
                // This flag is set only after the stats activity has been started.
                viewModel.closeSessionAfterFeedback = true
            }
        }
    }
}
