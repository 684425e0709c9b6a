/*
 * Compose pieces for session screens: a clickable card that sums up one Session, a compact success
 * dialog, and a composable that listens for local broadcasts while it stays in composition. The
 * card's title comes from a localized module key, and its subtitle comes from a private extension
 * that joins the formatted date and duration. The receiver composable registers inside a
 * DisposableEffect keyed on context and action, unregisters on dispose, and always forwards
 * intents to the newest callback it was given.
 */
package com.miletor.basketball.redesign.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.Card
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.miletor.basketball.R
import com.miletor.shared.model.Session
import getLocalizedString
import unnamed.formatDurationLong
import unnamed.formatSessionDate

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun SessionListItem(item: Session, elevation: Dp, playerId: String, onClick: () -> Unit) {
    // The lookup key is the module name with a "gamemodule_" prefix, so module "dribble" asks for
    // "gamemodule_dribble".
    val title = getLocalizedString("gamemodule_" + item.module, arrayOf(), item.module)
    val desc = item.getSessionDescription(LocalContext.current)
    Card(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(90.dp)
            .padding(bottom = 15.dp),
        shape = RoundedCornerShape(6.dp),
        backgroundColor = colorResource(R.color.cardColor),
        elevation = elevation
    ) {
        Row(
            modifier = Modifier.padding(15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Row {
                    // The keys are copied into a new mutable list, so the removal below leaves the
                    // session's player map untouched.
                    val otherPlayers = item.playerData.keys.toMutableList()
                    // The predicate is remembered per playerId, so recompositions reuse one lambda
                    // until the viewer changes.
                    val isCurrentPlayer = remember(playerId) { { id: String -> id == playerId } }
                    // Every key equal to the viewer is dropped. For example, keys [a, b] with
                    // playerId a leave [b], which shows the multiplayer icon, while keys [a] leave
                    // nothing.
                    otherPlayers.removeIf(isCurrentPlayer)
                    // Any remaining player means the session was played with others
                    if (otherPlayers.size > 0) {
                        Image(
                            painter = painterResource(R.drawable.ic_multiplayer),
                            contentDescription = "Multiplayer",
                            modifier = Modifier.size(16.dp)
                        )
                        // The 8dp gap exists only together with the icon, so a solo session's
                        // title starts flush left.
                        Spacer(modifier = Modifier.width(8.dp))
                    }
                    // The title sits at the bottom of the row, which is 16dp tall when the icon is
                    // present, so the text lines up with the icon's lower edge.
                    Text(
                        text = title,
                        modifier = Modifier.align(Alignment.Bottom),
                        fontSize = 16.sp,
                        fontFamily = FontFamily(Font(R.font.arco_pro_semi_bold)),
                        color = colorResource(R.color.textColor),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                Text(
                    text = desc,
                    fontSize = 12.sp,
                    fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
                    color = colorResource(R.color.lightBlack),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            // Arrangement.SpaceBetween pushes this chevron to the card's right edge, whatever
            // width the text column takes.
            Image(
                painter = painterResource(R.drawable.ic_forward_round),
                contentDescription = "avatar",
                modifier = Modifier.size(30.dp)
            )
        }
    }
}

/**
 * The date and, when recorded, the length of the session, in the form the other session lists
 * use.
 */
private fun Session.getSessionDescription(context: Context): String {
    // A missing date gives an empty string rather than null.
    val dateText = date?.formatSessionDate(context).orEmpty()
    val seconds = duration
    // A null or non-positive duration shows only the date. Duration 90 gives "<date> | " plus
    // formatDurationLong(90). With no date, the result starts with " | ".
    return if (seconds != null && seconds > 0) "$dateText | ${formatDurationLong(seconds.toLong())}" else dateText
}

/**
 * A button-row dialog with only a check icon and a message, about 85dp tall. Turning off the
 * platform default width lets fillMaxWidth with 15dp side padding span the screen. Back presses
 * and outside taps reach the caller through onDismiss.
 */
@Composable
fun SuccessDialog(text: String, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        buttons = BaseScreenSingletons.noSuccessDialogButtons,
        modifier = Modifier
            .fillMaxWidth()
            .height(85.dp)
            .padding(horizontal = 15.dp),
        shape = RoundedCornerShape(8.dp),
        backgroundColor = colorResource(R.color.alwaysWhite),
        properties = DialogProperties(usePlatformDefaultWidth = false),
        text = {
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
                    text = text, modifier = Modifier.padding(start = 18.75.dp),
                    color = colorResource(R.color.alwaysBlack),
                    fontSize = 16.sp,
                    fontFamily = FontFamily(
                        Font(
                            R.font.arco_pro_medium
                        )
                    )
                )
            }
        }
    )
}

@Composable
fun SystemBroadcastReceiver(type: String, action: String, onSystemEvent: (intent: Intent?) -> Unit) {
    val context = LocalContext.current
    // The receiver is created once per effect and reads this state, so later callbacks take effect
    // without registering again.
    val currentOnSystemEvent by rememberUpdatedState(onSystemEvent)
    // Only intents sent through LocalBroadcastManager inside this process reach the receiver, not
    // system-wide broadcasts.
    val localBroadcastManager = LocalBroadcastManager.getInstance(context)
    // A change of context or action disposes the old registration and creates a new one.
    DisposableEffect(context, action) {
        val intentFilter = IntentFilter(action)
        // Under Android filter matching, an intent passes only if every category it carries is in
        // the filter. Intents with category type, or with no category, are delivered.
        intentFilter.addCategory(type)
        val broadcast = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                currentOnSystemEvent(intent)
            }
        }
        localBroadcastManager.registerReceiver(broadcast, intentFilter)
        // Unregistering on dispose keeps the receiver from outliving the composable and calling a
        // stale screen.
        onDispose { localBroadcastManager.unregisterReceiver(broadcast) }
    }
}
