/*
 * Shows the current court via CourtItem, and its callback opens CourtsActivity in map mode for the
 * court it receives.
 */
package com.miletor.basketball.redesign.ui.leaderboard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.miletor.basketball.redesign.activities.CourtsActivity
import com.miletor.basketball.redesign.models.CourtModel

@Composable
internal fun LazyItemScope.CourtStickyHeader(
    currentCourt: CourtModel,
    context: Context
) {
    CourtItem(currentCourt) { court: CourtModel ->
        val bundle = Bundle()
        bundle.putDouble("latitude", court.latitude)
        bundle.putDouble("longitude", court.longitude)
        val intent = Intent(context, CourtsActivity::class.java)
        intent.putExtra("COURT_DIRECTION", "MAP")
        // The coordinates sit in a nested Bundle under the "bundle" extra rather than as top-level
        // extras, so the receiver must read that extra first.
        intent.putExtra("bundle", bundle)
        context.startActivity(intent)
    }
}
