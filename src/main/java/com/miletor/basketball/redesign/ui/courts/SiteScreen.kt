/*
 * Renders the detail screen for a court or venue site: a header card with its name and address,
 * then entries that lead to its courts, calibration and a leaderboard, and a map or an error view
 * depending on whether a location is known. Every edit entry point checks site.isEditable. An
 * editable site navigates to the SITE_DETAILS route with the site's navArgs, and any other site
 * flips a remembered flag that shows an explanatory dialog. In-screen moves go through the
 * navController of the current CourtsActivity. The leaderboard instead starts a separate activity
 * whose extras are JSON strings built in loadCourtLeaderboard.
 */
package com.miletor.basketball.redesign.ui.courts

import android.content.Context
import android.content.Intent

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Card
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.android.gms.maps.model.LatLng
import com.google.gson.GsonBuilder
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.coil.CoilImage
import com.miletor.basketball.Application
import com.miletor.basketball.LeaderboardActivity
import com.miletor.basketball.R
import com.miletor.basketball.redesign.activities.CourtsActivity
import com.miletor.basketball.redesign.base.BackToolbar
import com.miletor.basketball.redesign.base.DefaultScreen
import com.miletor.basketball.redesign.base.Dialog
import com.miletor.basketball.redesign.base.Site
import com.miletor.basketball.redesign.models.BoardItem
import com.miletor.basketball.redesign.ui.components.ExceptionView
import com.miletor.basketball.redesign.ui.components.MenuItemSmall
import com.miletor.basketball.redesign.ui.components.SiteLocation
import com.miletor.basketball.redesign.utils.AppHelper
import com.miletor.shared.model.Venue

import unnamed.latLng
import unnamed.stringResource

import java.util.Locale


@Composable
fun SiteScreen(site: Site) {
    // Each URL in this list becomes one CourtImage card in the horizontal row at the bottom of the
    // screen.
    val images = emptyList<String>()
    val context = LocalContext.current
    // The `as` cast throws unless the application's current activity is a CourtsActivity, so this
    // screen can only be composed while that activity is in front.
    val activity = Application.getInstance().activity as CourtsActivity
    val navController = activity.navController
    // Kept with remember so it survives recomposition; the pencil actions set it for non-editable
    // sites and the dialog's dismiss clears it.
    var showDialog by remember { mutableStateOf(false) }
    // The dialog strings are built from the lowercased class name, so a className of "Venue" gives
    // venue_not_editable_title and venue_not_editable_description.
    if (showDialog) {
        Dialog(
            "${site.className.lowercase()}_not_editable_title",
            "${site.className.lowercase()}_not_editable_description",
            positiveButton = stringResource("close"),
            onDismiss = { showDialog = false })
    }
    // The Column holding Toolbar and the DefaultScreen below are both emitted at this level, and
    // each has its own back and edit controls.
    Column(modifier = Modifier
        .fillMaxSize()
        .background(colorResource(R.color.backgroundColor))
        .statusBarsPadding()) {
        // Back is routed through the activity's OnBackPressedDispatcher so that registered back
        // callbacks still run; if AppHelper finds no activity for the context, the tap does
        // nothing.
        Toolbar(site.className, site.isEditable, onBackClick = {
            AppHelper.getActivity(context)?.let {
                it.onBackPressedDispatcher.onBackPressed()
            }
        }, onEdit = {
            if (site.isEditable) {
                // With launchSingleTop, repeated taps do not push a second copy of the details
                // destination when it is already on top of the back stack.
                navController.navigate("SITE_DETAILS${site.navArgs}") {
                    launchSingleTop = true
                }
            } else showDialog = true
        })
    }
    // This toolbar's pencil repeats the same editable-or-dialog decision as the onEdit lambda
    // passed to Toolbar.
    DefaultScreen(toolbar = {
        BackToolbar(site.className, trailingContent = {
            IconButton(
                { if (site.isEditable) {
                    navController.navigate("SITE_DETAILS${site.navArgs}") {
                        launchSingleTop = true
                    }
                } else showDialog = true },
            ) {
                // Non-editable sites get a half-transparent pencil, but it stays tappable so the
                // dialog can explain why editing is blocked.
                Image(
                    painterResource(id = R.drawable.ic_pencil),
                    contentDescription = null,
                    alpha = if (site.isEditable) 1f else 0.5f
                )
            }
        }
        )
    }) {
        // weight(1f) makes the scrolling column take the space left in DefaultScreen's content
        // scope, and spacedBy puts 15dp between every child.
        Column(modifier = Modifier
            .weight(1f)
            .padding(horizontal = 15.dp)
            .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(15.dp)){
            SiteInfo(site)
            // The `is Venue` check smart-casts site so its courts list can be read, and the entry
            // appears only when that list has at least one court.
            if (site is Venue && site.courts.isNotEmpty()) {
                MenuItemSmall(title = "courts",
                    painterRight = R.drawable.ic_forward_round,
                    onClick = {
                        navController.navigate("CHOOSE_COURT/${site.identifier}")
                    })
            }
            // Calibration starts from the site: a court goes on to its baskets, a venue to its courts.
            MenuItemSmall(title = "calibrate_this_court",
                painterRight = R.drawable.ic_forward_round,
                onClick = {
                    navController.navigate(site.bundle.let { "CALIBRATION_DESCRIPTION/${it.getString("venueId")}" + (it.getString("courtId")?.let { id -> "?courtId=$id" } ?: "") })
                })
            // Copying the property into a local val lets the null check below smart-cast it, which
            // Kotlin does not allow on every property.
            val location = site.location
            // With a location the screen shows a leaderboard entry and a map. Without one it shows
            // ExceptionView, whose description key ends in "_editable" or "_uneditable". Its retry
            // action to the details screen is passed only for editable sites and is null
            // otherwise.
            if (location != null) {
                MenuItemSmall(title = stringResource("leaderboard_title"),
                    painterRight = R.drawable.ic_forward_round,
                    onClick = {
                        loadCourtLeaderboard(context, location.latLng, site.isHomeCourt)
                    })
                // weight(1f) here lets the map share the column's vertical space with the other
                // entries.
                SiteLocation(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    site
                )

            } else ExceptionView("${site.className.lowercase()}_no_location_title",
                "${site.className.lowercase()}_no_location_description_${if (site.isEditable) "" else "un"}editable",
                painterResource(id = R.drawable.ic_alert),
                if (site.isEditable) {
                    { navController.navigate("SITE_DETAILS${site.navArgs}") {
                        launchSingleTop = true
                    } }
                } else null,
                onRetryText = "go_to_${site.className.lowercase()}_details")
            // LazyRow composes only the image cards that are currently visible as the row scrolls.
            LazyRow {
                items(images){
                    CourtImage(it)
                }
            }
        }

    }
}

/**
 * Header card of at least 75dp height. An orange circle sits under a location icon on the left,
 * and the name (16sp) and address (12sp) are stacked on the right.
 */
@Composable
private fun SiteInfo(site: Site) {
    Card(
        modifier = Modifier
            .defaultMinSize(minHeight = 75.dp)
            .fillMaxWidth(),
        shape = RoundedCornerShape(6.dp),
        backgroundColor = colorResource(R.color.cardColor),
        elevation = 0.dp,
    ) {
        Row(
            modifier = Modifier.padding(15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier.padding(end = 15.dp),
                contentAlignment = Alignment.Center
            ) {
                // A corner radius of 23dp is half of the 46dp side, which turns the square card
                // into a circle behind the icon.
                Card(
                    modifier = Modifier
                        .height(46.dp)
                        .width(46.dp),
                    shape = RoundedCornerShape(23.dp),
                    backgroundColor = colorResource(R.color.orange),
                    elevation = 0.dp,
                ) {}
                Image(
                    painter = painterResource(id = R.drawable.ic_location),
                    contentDescription = "location",
                    alignment = Alignment.Center
                )
            }
            Column(verticalArrangement = Arrangement.Center) {
                Text(
                    text = site.displayName,
                    color = colorResource(R.color.textColor),
                    fontSize = 16.sp,
                    fontFamily = FontFamily(Font(R.font.arco_pro_semi_bold)),
                )
                Text(
                    text = site.displayAddress,
                    color = colorResource(R.color.textColor),
                    fontSize = 12.sp,
                    fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
                )
            }
        }
    }
}

/**
 * Draws a 135dp square card, and Crop scales the loaded image to fill it while keeping its aspect
 * ratio, cutting off any overflow.
 */
@Composable
private fun CourtImage(url: String) {
    Card(shape = RoundedCornerShape(6.dp), elevation = 0.dp,
        backgroundColor = colorResource(id = R.color.cardColor),
        modifier = Modifier
            .fillMaxWidth()
            .size(135.dp)
    ) {
        CoilImage(
            imageModel = { url },
            modifier = Modifier
                .fillMaxSize(),
            imageOptions = ImageOptions(contentScale = ContentScale.Crop)
        )
    }
}

@Composable
private fun Toolbar(title: String, isEditable: Boolean, onBackClick: () -> Unit, onEdit: () -> Unit) {
    // spacing between the toolbar items, given in pixels
    val paddingDefault = with(LocalDensity.current) { 18.75f.toDp() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(75.dp)
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.spacedBy(paddingDefault),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(painterResource(id = R.drawable.ic_back_round),
            contentDescription = null,
            modifier = Modifier
                .clickable(onClick = onBackClick))
        // The title is the raw class name, upper-cased with the device's default locale.
        Text(text = title.uppercase(Locale.getDefault()),
            color = colorResource(R.color.textColor),
            fontSize = 14.sp,
            fontFamily = FontFamily(Font(R.font.arco_pro_bold)))
        // The weighted Spacer takes up the leftover width, which pushes the pencil icon to the far
        // end of the row.
        Spacer(modifier = Modifier
            .weight(1f))
        Image(
            painterResource(id = R.drawable.ic_pencil),
            contentDescription = null,
            modifier = Modifier.clickable(onClick = onEdit),
            alpha = if (isEditable) 1f else 0.5f
        )
    }
}

/**
 * Builds a "shots_taken" board limited to the "local" type and passes it, with the site's
 * coordinates, to LeaderboardActivity as JSON strings under the keys "item" and "location".
 */
private fun loadCourtLeaderboard(context: Context, location: LatLng, isHomeCourt: Boolean){
    val item = BoardItem()
    item.identifier = "shots_taken"
    item.types = listOf("local")
    // These parameters are stored on the item and serialized along with it, so the receiving
    // activity reads them from the "item" JSON.
    item.params = mutableMapOf(
        "limDays" to 7,
        "winSize" to 3,
        "minShots" to 1,
        "topList" to 20,
    )
    val intent = Intent(context, LeaderboardActivity::class.java)
    intent.putExtra("LEADERBOARD_DIRECTION", "DETAILS")
    // serializeNulls keeps unset BoardItem fields in the JSON as explicit nulls instead of
    // dropping their keys.
    val itemJson = GsonBuilder().serializeNulls().create().toJson(item, BoardItem::class.java)
    intent.putExtra("item", itemJson)
    val locationJson = GsonBuilder().serializeNulls().create().toJson(location, LatLng::class.java)
    intent.putExtra("location", locationJson)
    intent.putExtra("isHomeCourt", isHomeCourt)
    // Starts the activity from the composable's context, so LeaderboardActivity opens on top of
    // the current screen.
    context.startActivity(intent)
}
