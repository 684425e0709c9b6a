/*
 * Holds the content for a profile editor: a close icon, hint texts for name, height and birthday
 * fields, and blank slots plus cancel and select labels for two dialogs. Each lambda is created
 * once in the object and returned unchanged on every read. The cancel and select labels take a
 * RowScope receiver, so they fit only slots that invoke them inside a row.
 */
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
    internal val closeIcon: @Composable () -> Unit = {
        Image(
            painter = painterResource(R.drawable.ic_close_new),
            contentDescription = "close"
        )
    }

    /**
     * All three field hints share one style, 16sp regular in the lightBlack color. They differ
     * only in their fixed literal text, which no string resource translates.
     */
    internal val firstNamePlaceholder: @Composable () -> Unit = {
        Text(
            text = "First Name",
            fontSize = 16.sp,
            color = colorResource(R.color.lightBlack),
            fontFamily = FontFamily(Font(R.font.arco_pro_regular))
        )
    }

    internal val heightPlaceholder: @Composable () -> Unit = {
        Text(
            text = "Height",
            fontSize = 16.sp,
            color = colorResource(R.color.lightBlack),
            fontFamily = FontFamily(Font(R.font.arco_pro_regular))
        )
    }

    internal val birthdayPlaceholder: @Composable () -> Unit = {
        Text(
            text = "Birthday",
            fontSize = 16.sp,
            color = colorResource(R.color.lightBlack),
            fontFamily = FontFamily(Font(R.font.arco_pro_regular))
        )
    }

    /**
     * Composes nothing; passing it keeps a required slot blank.
     */
    internal val noHeightDialogButtons: @Composable () -> Unit = {}

    /**
     * Cancel label for a row-scoped slot. dateCancelLabel and dateSelectLabel repeat this
     * cancel/select pair exactly.
     */
    internal val heightCancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.profile_cancel),
            fontSize = 14.sp,
            color = colorResource(R.color.alwaysBlack),
            fontFamily = FontFamily(Font(R.font.arco_pro_bold))
        )
    }

    /**
     * This label is smaller than the cancel label, 12sp against 14sp. It is drawn in fixed white
     * rather than a resource color, so it stays white in any theme.
     */
    internal val heightSelectLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.select),
            fontSize = 12.sp,
            color = Color.White,
            fontFamily = FontFamily(Font(R.font.arco_pro_bold))
        )
    }

    /**
     * Another blank slot, the same as noHeightDialogButtons.
     */
    internal val noDateDialogButtons: @Composable () -> Unit = {}

    /**
     * Matches heightCancelLabel. Edit both cancel labels together so they stay alike.
     */
    internal val dateCancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.profile_cancel),
            fontSize = 14.sp,
            color = colorResource(R.color.alwaysBlack),
            fontFamily = FontFamily(Font(R.font.arco_pro_bold))
        )
    }

    /**
     * Same text and style as heightSelectLabel; change both together.
     */
    internal val dateSelectLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.select),
            fontSize = 12.sp,
            color = Color.White,
            fontFamily = FontFamily(Font(R.font.arco_pro_bold))
        )
    }
}
