package com.miletor.basketball.redesign.ui.profile

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.miletor.basketball.R

object ComposableSingletonsEditEmailFragmentKt {
    /**
     * Sample-address placeholder. confirmEmailPlaceholder is identical, so any style change here
     * has to be repeated there.
     */
    internal val newEmailPlaceholder: @Composable () -> Unit = {
        Text(
            text = "example@gmail.com",
            fontSize = 16.sp,
            color = colorResource(R.color.lightBlack),
            fontFamily = FontFamily(Font(R.font.arco_pro_regular))
        )
    }

    /**
     * Copy of newEmailPlaceholder. Keep the two in step.
     */
    internal val confirmEmailPlaceholder: @Composable () -> Unit = {
        Text(
            text = "example@gmail.com",
            fontSize = 16.sp,
            color = colorResource(R.color.lightBlack),
            fontFamily = FontFamily(Font(R.font.arco_pro_regular))
        )
    }
}
