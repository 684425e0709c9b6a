/*
 * Renders one notification as a fixed-height rounded card followed by a 15 dp gap, so stacked
 * calls form a spaced list. A player id from the event's details decides the avatar and, when its
 * Player record loads, supplies the bold leading name; otherwise the event's title is used, and
 * the event's text follows after one space.
 */
package com.miletor.basketball.redesign.ui.home

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material.Surface
import androidx.compose.material.Text
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.ProfilePicture
import com.miletor.basketball.redesign.theme.white72
import com.miletor.shared.model.Player
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import com.miletor.shared.services.Event

@Composable
fun NotificationItem(notificationEvent: Event) {
  val context: Context = LocalContext.current
  // The safe cast yields null when the key is missing or holds a non-String, which sends the row
  // down the placeholder-icon branch below.
  val playerId = notificationEvent.details["com.miletor.basketball.extra.PLAYER_ID"] as? String
  // The lookup runs for any non-null id, blank included, and runs again each time this function
  // recomposes; a null result only changes the bold text, not the avatar choice.
  val player = playerId?.let { AndroidFirestorePersistenceService_.getInstance_(context).get(it, Player::class.java) }

  Surface(
    shape = RoundedCornerShape(6.dp),
    color = colorResource(R.color.cardColor),
    elevation = 0.dp,
    modifier = Modifier
      .fillMaxWidth()
      .height(75.dp)

  ) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(15.dp) , modifier = Modifier.fillMaxSize().padding(15.dp)){
      // Null and blank ids both get the generic icon; any other id gets ProfilePicture, even if
      // the Player lookup above returned null.
      if (playerId.isNullOrBlank()) {
        // The Box stacks its children, so the icon is drawn centred on top of the empty 45 dp
        // orange circle.
        Box(contentAlignment = Alignment.Center) {
          Surface(
            shape = CircleShape,
            color = colorResource(R.color.orange),
            elevation = 0.dp,
            modifier = Modifier
              .height(45.dp)
              .width(45.dp)
          ) {

          }
          Image(
            painterResource(R.drawable.ic_leaders),
            contentDescription = "location",
            alignment = Alignment.Center,
            )
        }
      } else {
        ProfilePicture(
          modifier = Modifier
            .size(45.dp)
            .background(white72),
          playerId = playerId
        )
      }
      Text(
        text = buildAnnotatedString {
          withStyle(
            SpanStyle(
              color = colorResource(R.color.textColor),
              fontSize = 14.sp,
              fontFamily = FontFamily(Font(R.font.arco_pro_bold))
            )
          ) {
            // Fallback chain: the Player's name, else the event's title if it is a String, else
            // empty. With no player and no title the line starts with the space appended next.
            append(player?.name ?: notificationEvent.getValue("android.title") as? String ?: "")
          }
          append(" ")
          append(notificationEvent.getValue("android.text") as? String ?: "")
        },
        color = colorResource(R.color.textColor),
        fontSize = 14.sp,
        modifier = Modifier.fillMaxWidth(),
        fontFamily = FontFamily(Font(R.font.arco_pro_regular))
      )
    }
  }
  // Placed outside the Surface, so the gap sits below each card rather than inside its 75 dp
  // height.
  Spacer(modifier = Modifier.height(15.dp))
}
