/*
 * Composable lambda that draws a banner split into an orange text panel beside a cropped basket
 * image. The row divides its width 2:1 by weight, so the panel takes two thirds and the image one
 * third. The panel's text is one annotated string: a 14sp semi-bold heading, then a smaller
 * regular-weight line.
 */
package com.miletor.basketball.redesign.ui.tabbar

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miletor.basketball.R

// Banner shown to users who have not opted in to the leaderboard
internal val leaderboardAnonymousBanner: @Composable () -> Unit = {
    Row {
        // Weight 2f against the image's 1f gives this column two thirds of the row. SpaceBetween
        // puts the icon at the top of the padded column and the text at the bottom.
        Column(
            modifier = Modifier
                .weight(2f)
                .fillMaxHeight()
                .background(colorResource(id = R.color.orange))
                .padding(15.dp),
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            Image(
                painterResource(id = R.drawable.ic_leaders),
                contentDescription = "fingerprint",
                modifier = Modifier.align(Alignment.Start)
            )
            // The outer color, font and size apply to the whole string. The withStyle span below
            // overrides the font and size for the second line only.
            Text(
                buildAnnotatedString {
                    append(
                        stringResource(R.string.leaderboard_anonymous)
                    )
                    withStyle(
                        style = SpanStyle(
                            color = colorResource(id = R.color.alwaysWhite),
                            fontSize = 12.sp,
                            fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
                        )
                    ) {
                        // The newline sits inside the styled span, so the opt-in text starts on
                        // its own line at 12sp regular.
                        append("\n")
                        append(
                            stringResource(R.string.leaderboard_opt_in_to_see_others)
                        )
                    }
                },
                color = colorResource(id = R.color.alwaysWhite),
                fontFamily = FontFamily(Font(R.font.arco_pro_semi_bold)),
                fontSize = 14.sp,
                modifier = Modifier.fillMaxWidth()
            )
        }
        // Weight 1f fills the remaining third of the row. Crop scales the image to cover those
        // bounds and cuts off the overflow.
        Image(
            painterResource(id = R.drawable.bg_basket),
            contentDescription = "location",
            modifier = Modifier
                .weight(1f)
                .fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    }
}
