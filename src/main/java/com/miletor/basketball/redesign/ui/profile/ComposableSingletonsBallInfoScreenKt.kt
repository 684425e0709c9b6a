/*
 * Supplies a single-line disconnect label as a composable lambda held in an object, so callers get
 * the same instance on every recomposition.
 */
package com.miletor.basketball.redesign.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miletor.basketball.R

object ComposableSingletonsBallInfoScreenKt {
    /**
     * The row adds 15dp on the left and right, starts its child at the leading edge, and centers
     * it vertically within the height the slot gives it.
     */
    internal val disconnectLabel: @Composable () -> Unit = {
        Row (
            modifier = Modifier
                .padding(horizontal = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // maxLines = 1 with the default overflow clips a longer translation instead of
            // wrapping it.
            Text(
                text = stringResource(R.string.ball_disconnect),
                fontSize = 16.sp,
                color = colorResource(R.color.textColor),
                fontFamily = FontFamily(Font(R.font.arco_pro_medium)),
                maxLines = 1
            )
        }
    }
}
