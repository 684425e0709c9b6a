/*
 * Provides the heading for a list of latest sessions. It is one composable lambda with a
 * LazyItemScope receiver, so it can be given directly as a lazy list item's content.
 */
package com.miletor.basketball.redesign.ui.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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

object ComposableSingletonsFriendProfileFragmentKt {
    /**
     * Padding is applied before fillMaxWidth, so the 15dp above and below counts toward the item's
     * height while the column still spans the full width.
     */
    internal val latestSessionsHeader: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier
                .padding(vertical = 15.dp)
                .fillMaxWidth(),
        ) {
            Text(
                text = stringResource(R.string.latest_sessions),
                fontSize = 14.sp,
                color = colorResource(R.color.textColor),
                fontFamily = FontFamily(Font(R.font.arco_pro_bold)),
            )
        }
    }
}
