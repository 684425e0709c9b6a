/*
 * Provides an empty slot and a hint for a text field on an account-deletion screen, each as one
 * shared composable lambda.
 */
package com.miletor.basketball.redesign.ui.profile

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.miletor.basketball.R

object ComposableSingletonsDeleteAccountFragmentKt {
    /**
     * Composes nothing; use it where a slot must be filled but should stay blank.
     */
    internal val emptyContent: @Composable () -> Unit = {}

    internal val typeHerePlaceholder: @Composable () -> Unit = {
        Text(
            text = "Type here...",
            fontSize = 14.sp,
            color = colorResource(R.color.lightBlack),
            fontFamily = FontFamily(Font(R.font.arco_pro_regular))
        )
    }
}
