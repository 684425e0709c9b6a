/*
 * Supplies fixed pieces of the friends screen as composable lambdas for list items, a search field
 * and an invite row. The four section headers take a LazyItemScope receiver, which fits the
 * content slot of a lazy list item. Some values are built from others: searchButton wraps
 * searchButtonIcon in an IconButton, and inviteFriendsRow puts inviteIcon inside an orange circle.
 * Strings, colors and fonts are looked up from resources at composition time, so they follow the
 * current configuration even though the lambdas never change.
 */
package com.miletor.basketball

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.ContentAlpha
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared composable content for the friends screen. Each value is created once with the object and
 * reused, so none of them can depend on parameters or per-call state. (Named apart from the
 * ComposableSingletons class the Compose compiler generates for FriendsFragment.kt.)
 */
object FriendsFragmentComposables {
    /**
     * Shared header style: a font family built from arco_pro_bold on each composition, 14 sp text
     * in textColor, and 15 dp above it. The four headers differ only in their string resource, so
     * a style change has to be repeated in each one.
     */
    internal val pendingHeader: @Composable LazyItemScope.() -> Unit = {
        val string = stringResource(R.string.friends_pending); val fontFamily = FontFamily(
            Font(R.font.arco_pro_bold)
        ); val fontSize = 14; val color = colorResource(R.color.textColor); Text(text = string, modifier = Modifier.padding(
            top = 15.dp), color = color, fontSize = fontSize.sp, fontFamily = fontFamily)
    }
    internal val invitationsHeader: @Composable LazyItemScope.() -> Unit = {
        val string = stringResource(R.string.friends_invitations); val fontFamily = FontFamily(
            Font(R.font.arco_pro_bold)
        ); val fontSize = 14; val color = colorResource(R.color.textColor); Text(text = string, modifier = Modifier.padding(
            top = 15.dp), color = color, fontSize = fontSize.sp, fontFamily = fontFamily)
    }
    internal val nearbyHeader: @Composable LazyItemScope.() -> Unit = {
        val string = stringResource(R.string.friends_nearby); val fontFamily = FontFamily(
            Font(R.font.arco_pro_bold)
        ); val fontSize = 14; val color = colorResource(R.color.textColor); Text(text = string, modifier = Modifier.padding(
            top = 15.dp), color = color, fontSize = fontSize.sp, fontFamily = fontFamily)
    }
    internal val myFriendsHeader: @Composable LazyItemScope.() -> Unit = {
        val string = stringResource(R.string.my_friends); val fontFamily = FontFamily(
            Font(R.font.arco_pro_bold)
        ); val color = colorResource(R.color.textColor); val fontSize = 14; Text(text = string, modifier = Modifier.padding(
            top = 15.dp), color = color, fontSize = fontSize.sp, fontFamily = fontFamily)
    }
    /**
     * The contentDescription is a fixed English literal rather than a string resource, so screen
     * readers announce it in English in every locale.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(painter = painterResource(R.drawable.ic_back_round), contentDescription = "Back Icon", tint = colorResource(R.color.textColor))
    }
    internal val searchIcon: @Composable () -> Unit = {
        Icon(painter = painterResource(R.drawable.ic_search), contentDescription = "Search Icon", tint = colorResource(R.color.textColor))
    }
    /**
     * ContentAlpha.medium lowers the opacity of the whole text, so the placeholder appears as a
     * dimmed textColor.
     */
    internal val searchPlaceholder: @Composable () -> Unit = {
        Text(text = "Search here...", modifier = Modifier.alpha(ContentAlpha.medium), color = colorResource(R.color.textColor))
    }
    /**
     * Same drawable, description and tint as searchIcon; this copy is the one searchButton shows.
     */
    internal val searchButtonIcon: @Composable () -> Unit = {
        Icon(painter = painterResource(R.drawable.ic_search), contentDescription = "Search Icon", tint = colorResource(R.color.textColor))
    }
    /**
     * onClick is empty, so a tap gives only the button's press feedback and starts no search.
     */
    internal val searchButton: @Composable () -> Unit = {
        IconButton(onClick = {}, content = searchButtonIcon)
    }
    internal val closeIcon: @Composable () -> Unit = {
        Icon(painter = painterResource(R.drawable.ic_close_new), contentDescription = "Close Icon", tint = colorResource(R.color.textColor))
    }
    /**
     * A null contentDescription makes accessibility services skip the image; ContentScale.Fit
     * scales the drawable to fit its bounds without cropping.
     */
    internal val inviteIcon: @Composable () -> Unit = {
        Image(painter = painterResource(R.drawable.ic_identification_card), contentDescription = null, modifier = Modifier.size(21.dp), alignment = Alignment.Center, contentScale = ContentScale.Fit)
    }

    // "Invite friends" row: round icon, two lines of text, forward arrow.
    internal val inviteFriendsRow: @Composable () -> Unit = {
        val padding = 15.dp
        Row(modifier = Modifier.padding(padding, padding, padding, padding), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            // The 45 by 45 dp Surface with CircleShape clips its content to a circle, and 0 dp
            // elevation draws no shadow.
            Box(contentAlignment = Alignment.Center) { Surface(modifier = Modifier.height(45.dp).width(45.dp), shape = CircleShape, color = colorResource(R.color.orange), elevation = 0.dp, content = inviteIcon) }
            // weight(1f) gives this column all the width left after the circle and the arrow,
            // which pushes the arrow to the row's end; with no space left over, the row's Center
            // arrangement has no visible effect. The texts are centered vertically in a fixed 40
            // dp height, with 15 dp between the circle and the text.
            Column(modifier = Modifier.weight(1f).height(40.dp).padding(start = padding), verticalArrangement = Arrangement.Center) { Text(text = stringResource(R.string.invite_friends), color = colorResource(R.color.textColor), fontSize = 16.sp, fontFamily = FontFamily(Font(R.font.arco_pro_medium))); Text(text = stringResource(R.string.invite_friends_to_join_siq), color = colorResource(R.color.lightBlack), fontSize = 12.sp, fontFamily = FontFamily(Font(R.font.arco_pro_regular))) }
            // The arrow has no contentDescription and no size modifier, so it takes the drawable's
            // intrinsic size and is ignored by accessibility services.
            Image(painter = painterResource(R.drawable.ic_forward_round), contentDescription = null)
        }
    }
}
