/*
 * Shared Compose pieces for the redesigned screens: a card for one Equipment, a bottom action bar
 * and a title-only entry to BottomNavigationScreen. BallItem reads the shoot service from the
 * Application singleton while composing, so its status line depends on global state and not on its
 * parameters. BottomButton sizes itself from the navigation bar inset and stops reacting to taps
 * when disabled. The title overload builds a Toolbar and forwards everything else.
 */
package com.miletor.basketball.redesign.base

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miletor.basketball.Application
import com.miletor.basketball.R
import com.miletor.shared.model.Equipment
import unnamed.formatWithArgs
import unnamed.getBallStatus
import unnamed.getConnectionStatusStringRes

/**
 * The 15dp bottom padding sits in the card's own modifier, outside its background, so stacked
 * items are separated by a gap inside each 90dp slot.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun BallItem(
    item: Equipment,
    onClick: (() -> Unit)? = null
) {
    // A handler is required by the Card signature, so null becomes a no-op lambda; enabled stays
    // false in that case, so the card only reacts to taps when onClick is given.
    Card(
        onClick = onClick ?: {},
        modifier = Modifier
            .height(90.dp)
            .fillMaxWidth()
            .padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 15.dp),
        enabled = onClick != null,
        shape = RoundedCornerShape(6.dp),
        backgroundColor = colorResource(id = R.color.cardColor),
        elevation = 0.dp
    ) {
        Row(
            Modifier
                .padding(horizontal = 15.dp, vertical = 0.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 15dp end padding keeps the ball icon apart from the text column.
            Box(
                Modifier.padding(start = 0.dp, top = 0.dp, end = 15.dp, bottom = 0.dp),
                contentAlignment = Alignment.Center
            ) {
                // Drawn first, so the orange 45.dp circle sits behind the ball icon; both are
                // centred by the Box.
                Card(
                    modifier = Modifier
                        .height(45.dp)
                        .width(45.dp),
                    shape = CircleShape,
                    backgroundColor = colorResource(id = R.color.orange),
                    elevation = 0.dp,
                    content = BaseScreenSingletons.emptyBallCircle
                )
                Image(
                    painter = painterResource(id = R.drawable.ic_ball),
                    contentDescription = "location",
                    alignment = Alignment.Center
                )
            }
            Column {
                // A null name is shown as empty text.
                Text(
                    text = item.name.orEmpty(),
                    color = colorResource(id = R.color.textColor),
                    fontSize = 24.sp,
                    fontFamily = FontFamily(Font(R.font.arco_pro_bold))
                )
                // The status line only appears while the shoot service exists and has a session
                // UUID; otherwise only the name is shown.
                val sessionUUID = Application.getInstance().shootService?.sessionUUID
                if (sessionUUID != null) {
                    val connectionStatusResId = item.getConnectionStatusStringRes()
                    // The progress, times 100, is passed as the format argument of the chosen
                    // string; when the status or its progress is null, an empty string is passed
                    // instead.
                    Text(
                        text = stringResource(
                            connectionStatusResId,
                            item.getBallStatus()?.progress?.times(100) ?: ""
                        ),
                        color = colorResource(id = R.color.lightBlack),
                        fontSize = 12.sp,
                        fontFamily = FontFamily(Font(R.font.arco_pro_regular))
                    )
                }
            }
        }
    }
}

/**
 * Doubles as the disabled look: a grey bar whose clickable is switched off together with the
 * colour.
 */
@Composable
fun BottomButton(lifeCycleState: State<*>? = null, text: String, enabled: Boolean = true, onClick: () -> Unit) {
    val context = LocalContext.current
    // The bottom inset is added to the 60dp height, so the bar reaches under the navigation bar
    // while its label stays in the top part.
    val navigationBarsPadding = WindowInsets.navigationBars.asPaddingValues()
    // Disabled buttons switch colour, and clickable is turned off with them.
    val buttonColor = if (enabled) R.color.orange else R.color.cl_3a3a3a
    // The background is applied before clickable, so the touch area and ripple cover the whole
    // coloured bar.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp + navigationBarsPadding.calculateBottomPadding())
            .background(color = colorResource(id = buttonColor))
            .clickable(enabled = enabled, onClick = onClick),
        horizontalArrangement = Arrangement.Center
    ) {
        // The label is placed 28dp from the top rather than centred vertically, so extra inset
        // height only adds space below it.
        Text(
            text = text.formatWithArgs().uppercase(),
            modifier = Modifier
                .wrapContentWidth()
                .padding(top = 28.dp),
            color = Color.White,
            fontSize = 16.sp,
            fontFamily = FontFamily(Font(R.font.arco_pro_bold))
        )
    }
}

@Composable
fun BottomNavigationScreen(
    title: String,
    content: @Composable ColumnScope.() -> Unit
) {
    // Wraps the title in a Toolbar for the first slot and forwards content unchanged to the
    // second.
    BottomNavigationScreen(
        {
            Toolbar(title)
        },
        {
            content()
        }
    )
}
