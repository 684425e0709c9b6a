/*
 * Shows one announcement's video. AnnouncementVideoScreen looks up the announcement by id in the
 * shared container's item flow and passes its title, vimeo URL, description and link to
 * VideoPlayerScreen. VideoPlayerScreen places the player and the optional description in a
 * DynamicGridLayout, and adds a bottom button only when a link is given; the button hands the
 * parsed link to Navigation.handleLink and starts the intent it supplies.
 */
package com.miletor.basketball.redesign.ui.components

import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.miletor.basketball.Navigation
import com.miletor.basketball.redesign.base.BottomButton
import com.miletor.basketball.redesign.base.DefaultScreen
import com.miletor.basketball.redesign.base.DescriptionText
import com.miletor.basketball.redesign.models.AnnouncementsContainer
import kotlinx.coroutines.launch

@Composable
fun AnnouncementVideoScreen(announcementId: String) {
    val container = remember { AnnouncementsContainer.instance }
    // Collection starts from an empty list, so the first composition finds no match and draws
    // nothing until the flow emits.
    val items by container.items.collectAsState(emptyList())
    // Requiring vimeo != null here keeps the vimeo!! below from throwing; an unknown id or an
    // announcement without a video leaves the screen empty.
    val item = items.find { it.id == announcementId && it.vimeo != null }

    item?.let {
        VideoPlayerScreen(
            title = it.title,
            url = it.vimeo!!,
            description = it.vimeoDesc,
            link = it.link
        )
    }

}

@Composable
fun VideoPlayerScreen(title: String, url: String, description: String? = null, link: String? = null) {
    // This scope is tied to the composition, so a navigation launched from the button is cancelled
    // if the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current

    DefaultScreen(
        title = title,

    ) {
        DynamicGridLayout(
            modifier = Modifier
                .weight(1f)
                .padding(15.dp),
            content1 = {
                // A grid cell gives no scope; the player draws its overlay in a Box.
                Box {
                    VideoPlayer(
                        url = url,
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp)),
                    )
                }
            },
            content2 = {
                description?.let {
                    DescriptionText(
                        text = it,
                    )
                }
            }
        )

        link?.let {
            BottomButton(
                text = "weekly_challenge_start"
            ) {
                coroutineScope.launch {
                    Navigation.handleLink(Uri.parse(it)) { intent ->
                        context.startActivity(intent)
                    }
                }
            }
        }

    }
}
