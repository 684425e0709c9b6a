package com.miletor.basketball.redesign.ui.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.miletor.basketball.R

object ComposableSingletonsEditProfileFragmentKt {
    internal val lambda1: @Composable () -> Unit = {
        Image(
            painter = painterResource(R.drawable.ic_close_new),
            contentDescription = "close"
        )
    }

    /**
     * The First Name, Height and Birthday placeholders share 16sp regular lightBlack text. Their
     * labels are literals, not string resources.
     */
    internal val lambda2: @Composable () -> Unit = {
        Text(
            text = "First Name",
            fontSize = 16.sp,
            color = colorResource(R.color.lightBlack),
            fontFamily = FontFamily(Font(R.font.arco_pro_regular))
        )
    }

    internal val lambda3: @Composable () -> Unit = {
        Text(
            text = "Height",
            fontSize = 16.sp,
            color = colorResource(R.color.lightBlack),
            fontFamily = FontFamily(Font(R.font.arco_pro_regular))
        )
    }

    internal val lambda4: @Composable () -> Unit = {
        Text(
            text = "Birthday",
            fontSize = 16.sp,
            color = colorResource(R.color.lightBlack),
            fontFamily = FontFamily(Font(R.font.arco_pro_regular))
        )
    }

    /**
     * Blank slot that draws nothing.
     */
    internal val lambda5: @Composable () -> Unit = {}

    /**
     * Cancel label for a row-scoped slot. lambda9 and lambda10 repeat this cancel/select pair
     * exactly.
     */
    internal val lambda6: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.profile_cancel),
            fontSize = 14.sp,
            color = colorResource(R.color.alwaysBlack),
            fontFamily = FontFamily(Font(R.font.arco_pro_bold))
        )
    }

    /**
     * Color.White is fixed in code, so resource colour overrides do not affect it. At 12sp it is
     * smaller than the 14sp cancel label.
     */
    internal val lambda7: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.select),
            fontSize = 12.sp,
            color = Color.White,
            fontFamily = FontFamily(Font(R.font.arco_pro_bold))
        )
    }

    /**
     * Another blank slot, the same as lambda5.
     */
    internal val lambda8: @Composable () -> Unit = {}

    /**
     * Matches lambda6. Edit both cancel labels together so they stay alike.
     */
    internal val lambda9: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.profile_cancel),
            fontSize = 14.sp,
            color = colorResource(R.color.alwaysBlack),
            fontFamily = FontFamily(Font(R.font.arco_pro_bold))
        )
    }

    internal val lambda10: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.select),
            fontSize = 12.sp,
            color = Color.White,
            fontFamily = FontFamily(Font(R.font.arco_pro_bold))
        )
    }
}
