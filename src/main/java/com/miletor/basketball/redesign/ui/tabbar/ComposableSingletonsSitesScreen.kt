/*
 * Two lazy list items for the sites screen: a bold section header and an empty-state entry built
 * from the no-courts string and a court icon.
 */
package com.miletor.basketball.redesign.ui.tabbar

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.miletor.basketball.R

/**
 * Full-width header in 14sp bold, using the textColor resource for its color.
 */
internal val recentSitesHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Recent Sites",
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(id = R.color.textColor),
        fontSize = 14.sp,
        fontFamily = FontFamily(Font(R.font.arco_pro_bold)),
    )
}

/**
 * Resolves the no-courts message and passes it, together with the court drawable id, to emptyView.
 */
internal val noCourtsItem: @Composable LazyItemScope.() -> Unit = {
    emptyView(
        stringResource(R.string.no_courts),
        R.drawable.ic_court
    )
}
