/*
 * Holds two shared Compose pieces for the redesigned screens: a confirmation dialog and a
 * page-position indicator. MainDialog draws a white, rounded AlertDialog with a user's profile
 * picture, a message and two equal-width buttons. It hands each button press and any dismissal
 * straight to the caller's lambdas, so the caller decides what closes the dialog. PagerIndicator
 * draws one IndicateIcon per page in a centered row and marks only the current page. It keeps no
 * state between recompositions.
 */
package com.miletor.basketball.redesign.base

import androidx.appcompat.content.res.AppCompatResources
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.core.graphics.drawable.DrawableCompat
import com.miletor.basketball.R

/**
 * Takes only display strings and callbacks, so visibility and what each button does stay with the
 * caller.
 */
@Composable
fun MainDialog(
    userId: String,
    message: String,
    negativeButton: String,
    positiveButton: String,
    onDismiss: () -> Unit,
    onNegativeClicked: () -> Unit,
    onPositiveClicked: () -> Unit
) {
    val context = LocalContext.current
    val iconResource =
        DrawableCompat.wrap(AppCompatResources.getDrawable(context, R.drawable.ic_user_circle)!!)
    DrawableCompat.setTint(iconResource, android.graphics.Color.BLACK)

    // Read once and used below as the dialog's background.
    val color = colorResource(id = R.color.alwaysWhite)

    // The action buttons are laid out inside the text slot, so their size and spacing come from
    // the Column there. usePlatformDefaultWidth = false lets fillMaxWidth with 15 dp padding set
    // the width instead of the platform's default dialog width.
    AlertDialog(
        onDismissRequest = onDismiss,
        buttons = BaseScreenSingletons.noMainDialogButtons,
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(15.dp),
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(0.dp)
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(0.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A fixed 45 dp square keeps the message's vertical centering stable whatever
                    // the picture loads.
                    ProfilePicture(
                        modifier = Modifier
                            .size(45.dp),
                        playerId = userId
                    )

                    // The 15 dp start padding is the only gap between the picture and the text.
                    // The message wraps within the remaining width.
                    Text(
                        message,
                        modifier = Modifier.padding(start = 15.dp),
                        color = colorResource(id = R.color.alwaysBlack),
                        fontSize = 14.sp,
                        fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
                    )
                }
                // Fixed at 40 dp tall and placed 22 dp below the message. Each button's weight(1f)
                // splits the width left after the spacer equally.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 22.dp)
                        .height(40.dp)
                ) {
                    // The black background is set both by the modifier and by the button colors,
                    // so the area behind the rounded corners is black too.
                    OutlinedButton(
                        onClick = onNegativeClicked,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .background(Color.Black),
                        shape = RoundedCornerShape(4.dp),
                        border = BorderStroke(1.dp, colorResource(id = R.color.alwaysBlack)),
                        colors = ButtonDefaults.outlinedButtonColors(
                            backgroundColor = Color.Black,
                            contentColor = colorResource(id = R.color.alwaysWhite)
                        ),
                    ) {
                        Text(negativeButton)
                    }
                    // The 15 dp gap is taken out before the weights split the rest of the row.
                    Spacer(Modifier.width(15.dp))
                    // The orange fill with white text sets the confirming action apart from the
                    // black negative button.
                    Button(
                        onClick = onPositiveClicked,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        shape = RoundedCornerShape(4.dp),
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = colorResource(id = R.color.orange),
                            contentColor = Color.White
                        ),
                    ) {
                        Text(positiveButton)
                    }
                }
            }
        },
        shape = RoundedCornerShape(4.dp),
        backgroundColor = color,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        )
    )
}

/**
 * Draws nothing when size is zero, including the 12 dp top padding.
 */
@Composable
fun PagerIndicator(size: Int, currentPage: Int) {
    if (size == 0)
        return
    Column(
        modifier = Modifier
            .fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier
                .padding(top = 12.dp),
            horizontalArrangement = Arrangement.Center
        ) {
            // Each index from 0 to size - 1 gets one icon, and only the index equal to currentPage
            // gets true. For example, size 3 with currentPage 1 gives false, true, false. A
            // currentPage outside 0 to size - 1 gives all false.
            repeat(size) { iteration ->
                IndicateIcon(iteration == currentPage)
            }
        }
    }
}
