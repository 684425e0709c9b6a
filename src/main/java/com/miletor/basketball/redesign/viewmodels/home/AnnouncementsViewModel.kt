/*
 * Handles a tap on an announcement from the shared AnnouncementsContainer. A video announcement
 * opens the in-app video route and stops there. A link with the siqapp scheme goes to
 * Navigation.handleLink in a coroutine, and any other link opens through the Compose UriHandler.
 * After a link is handled, or when there is no link, a dismissable announcement is dismissed.
 */
package com.miletor.basketball.redesign.viewmodels.home

import android.content.Context
import android.net.Uri

import androidx.compose.ui.platform.UriHandler
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.miletor.basketball.MainActivity
import com.miletor.basketball.Navigation
import com.miletor.basketball.redesign.models.Announcement
import com.miletor.basketball.redesign.models.AnnouncementsContainer
import com.miletor.basketball.redesign.utils.AppHelper

import kotlinx.coroutines.launch

class AnnouncementsViewModel : ViewModel() {
    private val container = AnnouncementsContainer.instance
    val items = container.items

    fun onClick(context: Context, uriHandler: UriHandler, announcement: Announcement) {
        val activity = AppHelper.getActivity(context)
        // This is null when the context does not resolve to a MainActivity. In that case the video
        // navigation is skipped without any error.
        val navController = (activity as? MainActivity)?.navController
        announcement.vimeo?.let {
            val destination = "PLAY_ANNOUNCEMENT_VIDEO/${announcement.id}"
            navController?.navigate(destination)
            // The early return means a video announcement is never dismissed by a tap, even when
            // it is marked dismissable.
            return
        }
        announcement.link?.let {
            val uri = Uri.parse(it)
            uri?.let {
                if (it.scheme == "siqapp") {
                    viewModelScope.launch {
                        Navigation.handleLink(it) { context.startActivity(it) }
                    }
                } else {
                    uriHandler.openUri(uri.toString())
                }
            }
        }
        // dismissable is compared with true, so a null value counts as not dismissable.
        if (announcement.dismissable == true) announcement.dismiss()
    }
}
