/*
 * Holds the content pieces of a password-change flow, from a blank slot and a button label to
 * success and failure messages. Each is a composable lambda created once in the object, so callers
 * pass the same instance every time. Colors, strings and fonts are read from resources each time a
 * piece composes.
 */
package com.miletor.basketball.redesign.ui.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miletor.basketball.R

object ComposableSingletonsChangePasswordFragmentKt {
    /**
     * Composes nothing; it fills a required slot when nothing should appear there.
     */
    internal val noButtons: @Composable () -> Unit = {}

    /**
     * The icon and the text sit side by side across the full width, vertically centered, with the
     * text offset 18.75dp from the icon.
     */
    internal val emailSentMessage: @Composable () -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(0.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(R.drawable.ic_check_circle),
                contentDescription = "check"
            )
            Text(
                text = stringResource(R.string.password_recovery_email_sent),
                modifier = Modifier
                    .padding(
                        start = 18.75.dp
                    ),
                fontSize = 16.sp,
                color = colorResource(R.color.backgroundColor),
                fontFamily = FontFamily(Font(R.font.arco_pro_medium))
            )
        }
    }

    /**
     * No size, color or font is set, so the text takes whatever text style and content color the
     * enclosing composition provides.
     */
    internal val okLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.profile_ok))
    }

    /**
     * Stacks a 15sp medium title over a 12sp regular explanation, with 15dp between them.
     */
    internal val requestFailedMessage: @Composable () -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth(),
        ) {
            Text(
                text = stringResource(R.string.profile_change_password),
                fontSize = 15.sp,
                color = colorResource(R.color.backgroundColor),
                fontFamily = FontFamily(Font(R.font.arco_pro_medium))
            )
            Text(
                text = stringResource(R.string.profile_change_password_request_failed),
                modifier = Modifier
                    .padding(top = 15.dp),
                fontSize = 12.sp,
                color = colorResource(R.color.backgroundColor),
                fontFamily = FontFamily(Font(R.font.arco_pro_regular))
            )
        }
    }
}
