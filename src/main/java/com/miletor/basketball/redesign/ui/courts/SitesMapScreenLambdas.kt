/*
 * Holds composable lambdas for the sites map screen: one that draws nothing, and a lazy-list item
 * shown when no courts are found.
 */
package com.miletor.basketball.redesign.ui.courts

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miletor.basketball.R

/**
 * Draws nothing; it fills a map-content slot with no UI.
 */
val emptyMapContent: @Composable () -> Unit = {}

/**
 * As a LazyItemScope extension, it must be emitted inside a lazy list item; it adds a 15 dp gap
 * above the localized notice.
 */
val noCourtsItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(15.dp))
    Text(
        text = stringResource(R.string.no_courts_in_the_area),
        modifier = Modifier
            .wrapContentWidth(),
        color = colorResource(R.color.textColor),
        fontSize = 14.sp,
        fontFamily = FontFamily(
            Font(R.font.arco_pro_regular)
        )
    )
}
