/*
 * Provides the hint text for a ball-name field as one shared composable lambda.
 */
package com.miletor.basketball.redesign.ui.profile

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.miletor.basketball.R

object ComposableSingletonsChangeBallNameScreenKt {
    /**
     * The hint is a fixed literal rather than a string resource, so it shows the same word in
     * every locale.
     */
    internal val namePlaceholder: @Composable () -> Unit = {
        Text(
            text = "Name",
            fontSize = 16.sp,
            color = colorResource(R.color.lightBlack),
            fontFamily = FontFamily(Font(R.font.arco_pro_regular))
        )
    }
}
