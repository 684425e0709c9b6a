/*
 * Builds a row that invites the user to send a link: a round orange badge with a link icon on the
 * left, and a title over a subtitle on the right. The badge's icon is the object's other lambda,
 * passed as the Surface content, so both pieces are shared instances created once.
 */
package com.miletor.basketball.redesign.ui.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miletor.basketball.R

object ComposableSingletonsInviteFriendsFragmentKt {
    /**
     * Drawn at 21dp, centered, and scaled with Fit to keep its aspect ratio.
     */
    internal val linkIcon: @Composable () -> Unit = {
        Image(
            painter = painterResource(R.drawable.ic_link),
            contentDescription = "Invite Friend",
            modifier = Modifier.size(21.dp),
            alignment = Alignment.Center,
            contentScale = ContentScale.Fit
        )
    }

    /**
     * The 45dp badge plus 15dp top and bottom padding sets the row's height at 75dp, since the
     * text column is only 40dp tall. The right padding is 7dp against 15dp on the left.
     */
    internal val inviteLinkRow: @Composable () -> Unit = {
        Row(
            modifier = Modifier
                .padding(
                    start = 15.dp,
                    top = 15.dp,
                    end = 7.dp,
                    bottom = 15.dp
                ),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // linkIcon is read only when the row composes, after the object is fully initialized,
            // so the order in which the two fields are declared does not matter.
            Box(contentAlignment = Alignment.Center) {
                // Round orange badge holding the link icon
                Surface(
                    modifier = Modifier
                        .height(45.dp)
                        .width(45.dp),
                    shape = CircleShape,
                    color = colorResource(R.color.orange),
                    elevation = 0.dp,
                    content = linkIcon
                )
            }
            // weight(1f) gives this column all the width left after the badge. SpaceBetween within
            // the 40dp height pins the title to the top and the subtitle to the bottom.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .height(40.dp)
                    .padding(start = 15.dp),
                verticalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    text = stringResource(R.string.invite_send_a_link),
                    fontSize = 16.sp,
                    color = colorResource(R.color.textColor),
                    fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
                )
                Text(
                    text = stringResource(R.string.invite_generate_link),
                    fontSize = 12.sp,
                    color = colorResource(R.color.lightBlack),
                    fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
                )
            }
        }
    }
}
