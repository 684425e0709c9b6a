/*
 * Jetpack Compose UI for a courts screen that lists sites from a SitesViewModel and opens
 * CourtsActivity for details, the map, or adding a court. SitesScreen observes the model's nearby
 * site, player, location and location availability, then builds a toolbar and a LazyColumn with up
 * to three sections: the nearby site card, the player's home court, and the remaining recent
 * sites. Every navigation path builds an Intent whose "COURT_DIRECTION" extra is "SITE_DETAILS",
 * "MAP" or "OVERVIEW". A top-level mutable string, showDialog, is read on each recomposition of
 * SitesScreen to decide whether to show a confirmation dialog, and the dialog's buttons reset it
 * to empty.
 */
package com.miletor.basketball.redesign.ui.tabbar

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension

import com.miletor.basketball.R
import com.miletor.basketball.redesign.activities.CourtsActivity
import com.miletor.basketball.redesign.base.AsyncContent
import com.miletor.basketball.redesign.base.BottomNavigationScreen
import com.miletor.basketball.redesign.base.Dialog
import com.miletor.basketball.redesign.base.Site
import com.miletor.basketball.redesign.base.Toolbar
import com.miletor.basketball.redesign.base.site
import com.miletor.basketball.redesign.ui.components.MenuItemSmall
import com.miletor.basketball.redesign.viewmodels.courts.SitesViewModel
import com.miletor.shared.model.Court

/**
 * Header row with an uppercase title and, only when hasLocation is true, a plus icon that opens
 * the add-court flow and a map icon that opens the map.
 */
@Composable
fun CourtToolbar(
    hasLocation: Boolean) {
    // The context is read during composition so the click lambdas below can start CourtsActivity
    // with it.
    val context = LocalContext.current
    val modifier = Modifier.fillMaxWidth().height(75.dp).padding(horizontal = 15.dp, vertical = 0.dp)
    ConstraintLayout(modifier = modifier) {
        // All three references are always created, but when hasLocation is false only the title
        // reference is attached to a child and the title is linked to the parent end instead.
        val (title, plusButton, mapButton) = createRefs()
        // uppercase() with no argument uses the root locale, so the title's casing does not depend
        // on the device language.
        val titleText = stringResource(R.string.my_courts).uppercase()
        // Width is filled between the parent start and the plus button (or the parent end when the
        // icons are omitted), so a long title cannot run under the icons.
        Text(
            text = titleText,
            modifier = Modifier
                .constrainAs(title) {
                    start.linkTo(parent.start)
                    top.linkTo(parent.top)
                    bottom.linkTo(parent.bottom)
                    end.linkTo(if (hasLocation) plusButton.start else parent.end)
                    width = Dimension.fillToConstraints
                },
            color = colorResource(R.color.textColor),
            fontSize = 14.sp,
            fontFamily = FontFamily(Font(R.font.arco_pro_bold)),
            textAlign = TextAlign.Start
        )
        if (hasLocation) {
            // Opens CourtsActivity with direction "SITE_DETAILS" and a nested "bundle" whose
            // "type" is the simple name of Court, which is "Court".
            Image(
                painter = painterResource(R.drawable.ic_plus_circle),
                contentDescription = "avatar",
                modifier = Modifier
                    .constrainAs(plusButton) {
                        bottom.linkTo(parent.bottom)
                        // The plus icon's end is linked to the map icon's start, so it sits to the
                        // map icon's left. The padding comes before clickable in the chain, so the
                        // 22.5dp gap is not part of the tap area.
                        end.linkTo(mapButton.start)
                        top.linkTo(parent.top)
                    }
                    .padding(end = 22.5.dp)
                    .clickable(onClick = {
                        val bundle = Bundle()
                        bundle.putString("type", Court::class.java.simpleName)
                        val intent = Intent(context, CourtsActivity::class.java)
                        intent.putExtra("COURT_DIRECTION", "SITE_DETAILS")
                        intent.putExtra("bundle", bundle)
                        context.startActivity(intent)
                    }),
                alignment = Alignment.CenterEnd
            )
            // The map icon is pinned to the parent end and launches CourtsActivity with direction
            // "MAP" and no bundle.
            Image(
                painter = painterResource(R.drawable.ic_map_trifold),
                contentDescription = "avatar",
                modifier = Modifier
                    .constrainAs(mapButton) {
                        bottom.linkTo(parent.bottom)
                        end.linkTo(parent.end)
                        top.linkTo(parent.top)
                    }
                    .clickable(onClick = {
                        val intent = Intent(context, CourtsActivity::class.java)
                        intent.putExtra("COURT_DIRECTION", "MAP")
                        context.startActivity(intent)
                    })
            )
        }
    }
}

/**
 * Card for the site nearest the user, with a "Current <className>" heading. Tapping anywhere on
 * the card opens that site's overview through navigateToOverView.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun NearbySite(
    site: Site) {
    val context = LocalContext.current
        Column() {
            Text(
                text = "Current ${site.className}",
                color = colorResource(R.color.textColor),
                fontSize = 14.sp,
                fontFamily = FontFamily(Font(R.font.arco_pro_bold))
            )
            Spacer(Modifier.height(15.dp))
            // Card's onClick overload belongs to the experimental Material API, which is why the
            // function opts in to ExperimentalMaterialApi.
            Card (
                modifier = Modifier.fillMaxWidth().height(120.dp),
                onClick = {
                    navigateToOverView(context, site)
                },
                shape = RoundedCornerShape(6.dp),
                backgroundColor = colorResource(R.color.orange),
                elevation = 0.dp,
            ) {
            Row {
                // With weights 2 and 1, the text column takes two thirds of the row and the image
                // takes one third. For example, a 330dp wide card splits into 220dp and 110dp.
                Column(
                    modifier = Modifier
                        .weight(2.0f)
                        .fillMaxHeight()
                        .background(color = colorResource(R.color.blue))
                        .padding(15.dp),
                    verticalArrangement = Arrangement.SpaceBetween
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Image(
                            painter = painterResource(R.drawable.ic_navigation_arrow),
                            contentDescription = "navigation_arrow"
                        )
                        // displayDistance is LiveData observed without an initial value, so "-
                        // away" is shown until it holds a value.
                        Text(
                            text = "${site.displayDistance.observeAsState().value ?: "-"} away",
                            modifier = Modifier.padding(start = 15.dp),
                            color = colorResource(R.color.alwaysWhite),
                            fontSize = 14.sp
                        )
                    }
                    // The name is bold and followed by a newline, and the address inherits the
                    // regular font passed to Text. Text that is longer than the fixed 120dp card
                    // height allows is cut off with an ellipsis.
                    Text(
                        text = buildAnnotatedString {
                            withStyle(style = SpanStyle(
                                color = colorResource(R.color.alwaysWhite),
                                fontSize = 14.sp,
                                fontFamily = FontFamily(Font(R.font.arco_pro_bold))
                            )) {
                                append(site.displayName)
                                append("\n")
                            }
                            append(site.displayAddress)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        color = colorResource(R.color.alwaysWhite),
                        fontSize = 14.sp,
                        fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // ContentScale.Crop fills the one-third slot completely, cropping the picture
                // instead of letting it leave gaps.
                Image(
                    painter = painterResource(R.drawable.bg_basket_2),
                    contentDescription = "location",
                    modifier = Modifier
                        .weight(1.0f)
                        .fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }
    }
}

/**
 * Compact list row for one site. Tapping it opens the same overview as the nearby card.
 */
@Composable
fun SitesListItem(
    site: Site
) {
    val context = LocalContext.current
    MenuItemSmall(
        title = site.displayName,
        description = site.displayAddress,
        painterRight = R.drawable.ic_forward_round,
        onClick = {
            navigateToOverView(context, site)
        }
    )
}

/**
 * Main screen, recomposed whenever any of the four observed sources changes or the remembered
 * dialog state is written.
 */
@Composable
fun SitesScreen(
    model: SitesViewModel
) {
    val context = LocalContext.current
    // With initial null, the nearby card and the identifier comparisons below treat the site as
    // absent until the LiveData emits.
    val nearbySite = model.nearbySite.observeAsState(initial = null).value
    // Without an explicit initial value, the state starts from the LiveData's current value, which
    // may be null.
    val player = model.player.observeAsState().value
    val currentLocation = model.location.observeAsState(initial = null).value
    // collectAsState with no initial value reads a StateFlow's current value, so there is always a
    // Boolean here.
    val isLocationAvailable = model.isLocationAvailable.collectAsState().value
    
    // These states hold string resource ids. A value of 0 means unset and is only replaced when
    // the dialog becomes visible.
    val dialogVisible = remember { mutableStateOf(false) }
    val dialogTitle = remember { mutableStateOf(0) }
    val dialogMessage = remember { mutableStateOf(0) }
    val dialogClose = remember { mutableStateOf(0) }

    // Set dialog properties based on showDialog value
    dialogVisible.value = showDialog.isNotBlank()
    // Because showDialog is a plain variable, this block runs on whatever value it has when
    // SitesScreen happens to recompose, not when the value is written.
    if (dialogVisible.value) {
        dialogTitle.value = R.string.court
        // Only the exact value "Edit" selects the edited message. Any other non-blank value
        // selects the added-to-map message.
        dialogMessage.value = if (showDialog == "Edit") R.string.court_edited else R.string.court_added_to_map
        dialogClose.value = R.string.close
    }

    if (dialogVisible.value) {
        // All three callbacks clear showDialog before hiding the dialog. The state write triggers
        // a recomposition, and without the reset that recomposition would make the dialog visible
        // again.
        Dialog(
            title = stringResource(dialogTitle.value),
            message = stringResource(dialogMessage.value),
            negativeButton = "",
            positiveButton = stringResource(dialogClose.value),
            onDismiss = {
                showDialog = ""
                dialogVisible.value = false
            },
            onNegativeClicked = {
                showDialog = ""
                dialogVisible.value = false
            },
            onPositiveClicked = {
                showDialog = ""
                dialogVisible.value = false
            }
        )
    }

    // The toolbar icons require both a known location and availability. If either is missing,
    // trailingContent is null.
    BottomNavigationScreen(
        toolbar = {
            Toolbar(
                "my_courts",
                trailingContent = if (currentLocation != null && isLocationAvailable) {
                    {
                        // Same add-court action as in CourtToolbar: "SITE_DETAILS" with a bundle
                        // whose "type" is "Court".
                        Image(
                            painter = painterResource(R.drawable.ic_plus_circle),
                            contentDescription = "avatar",
                            modifier = Modifier
                                .padding(end = 22.5.dp)
                                .clickable(onClick = {
                                    val bundle = Bundle()
                                    bundle.putString("type", Court::class.java.simpleName)
                                    val intent = Intent(context, CourtsActivity::class.java)
                                    intent.putExtra("COURT_DIRECTION", "SITE_DETAILS")
                                    intent.putExtra("bundle", bundle)
                                    context.startActivity(intent)
                                }),
                            alignment = Alignment.CenterEnd
                        )
                        // Same map action as in CourtToolbar: "MAP" with no bundle.
                        Image(
                            painter = painterResource(R.drawable.ic_map_trifold),
                            contentDescription = "avatar",
                            modifier = Modifier
                                .clickable(onClick = {
                                    val intent = Intent(context, CourtsActivity::class.java)
                                    intent.putExtra("COURT_DIRECTION", "MAP")
                                    context.startActivity(intent)
                                })
                        )
                    }
                } else null  // Don't show trailing icons when location is not available
            )
        },
        content = {
        AsyncContent(
            source = model,
            content = { recentSites ->
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp),
                    verticalArrangement = Arrangement.spacedBy(15.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Add current location section
                    nearbySite?.let { nearby ->
                        item(key = "current_location") {
                            // The nearby card comes first under a fixed key, so it keeps its item
                            // identity as the list changes.
                            NearbySite(nearby)
                        }
                    }

                    // Add home court section
                    player?.homeCourt?.site?.takeIf { homeSite ->
                        homeSite.identifier != nearbySite?.identifier
                    }?.let { home ->
                        item(key = "home_court_title") {
                            // The home section is added only when the home site's identifier
                            // differs from the nearby site's, so a home court that is also nearby
                            // appears once, as the nearby card.
                            Text(
                                text = "Home ${home.className.capitalize()}",
                                modifier = Modifier.fillMaxWidth(),
                                color = colorResource(R.color.textColor),
                                fontSize = 14.sp,
                                fontFamily = FontFamily(Font(R.font.arco_pro_bold))
                            )
                        }
                        // The title and the row are separate keyed items so each keeps a stable
                        // identity in the lazy list.
                        item(key = "home_court") {
                            SitesListItem(home)
                        }
                    }

                    // Add other recent sites
                    val otherSites = recentSites.filter { site ->
                        !site.isHomeCourt && site.identifier != nearbySite?.identifier
                    }

                    // Recent sites exclude any site flagged isHomeCourt and the nearby site. For
                    // example, recent [A(home), B, C] with nearby C leaves [B] under a "Recent"
                    // heading.
                    if (otherSites.isNotEmpty()) {
                        item(key = "recent_sites") {
                            Text("Recent")
                        }
                        // Items are keyed by identifier, and LazyColumn rejects duplicate keys, so
                        // the identifiers in otherSites must be unique.
                        items(
                            count = otherSites.size,
                            key = { index -> otherSites[index].identifier }
                        ) { index -> 
                            SitesListItem(otherSites[index])
                        }
                    } else {
                        // "No sites" appears only when there are no other sites and the player has
                        // no home court site. A nearby card can still appear above it, for example
                        // when the nearby site is the only one. This check reads
                        // model.player.value directly rather than the observed player state.
                        if (model.player.value?.homeCourt?.let { it.site } == null) {
                            // This item has no key, unlike the other items in the list.
                            item {
                                Text("No sites")
                            }
                        }
                    }
                }
            },
        )
    })
}

/**
 * Centered empty-state placeholder: a 72dp icon tinted dark gray above centered text. The optional
 * 75dp spacer pushes both down from the top.
 */
@Composable
fun emptyView(text: String, icon: Int, topSpacing: Boolean = true) {
    Column(
        modifier = Modifier.fillMaxSize().padding(15.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (topSpacing) {
            Spacer(Modifier.height(75.dp))
        }
        Image(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier
                .size(72.dp),
            colorFilter = ColorFilter.tint(colorResource(R.color.darkGray)),
        )
        Spacer(Modifier.height(15.dp))
        Text(
            text = text,
            modifier = Modifier.wrapContentWidth(),
            color = colorResource(R.color.textColor),
            fontSize = 14.sp,
            fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Process-wide, unsynchronized string shared by any code that writes it. It is not snapshot state,
 * so writing it does not schedule a recomposition by itself; SitesScreen only notices a new value
 * when it next recomposes.
 */
var showDialog = ""
/**
 * Shared by NearbySite and SitesListItem. Opens CourtsActivity with direction "OVERVIEW" and
 * passes the site's own bundle unchanged under the "bundle" extra.
 */
fun navigateToOverView(context: Context, site: Site) {
    val intent = Intent(context, CourtsActivity::class.java)
    intent.putExtra("COURT_DIRECTION", "OVERVIEW")
    intent.putExtra("bundle", site.bundle)
    context.startActivity(intent)
}
