/*
 * A map-and-list screen for finding courts: a search bar, a map of visible sites and a draggable
 * list ordered by distance. SitesMapScreen builds a SitesMapViewModel seeded with the optional
 * location and initializes Places. It renders nothing until the view model's location LiveData has
 * a value. The view model's visible-sites flow then feeds both the map and the list. Map bound
 * changes and place searches both report new bounds back through onBoundsChanged, and list taps
 * navigate to an overview route.
 */
package com.miletor.basketball.redesign.ui.courts

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.BackdropScaffold
import androidx.compose.material.BackdropValue
import androidx.compose.material.Card
import androidx.compose.material.Divider
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.rememberBackdropScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.rememberCameraPositionState
import com.miletor.basketball.R
import com.miletor.basketball.redesign.activities.CourtsActivity
import com.miletor.basketball.redesign.adapters.PlaceArrayAdapter
import com.miletor.basketball.redesign.base.Site
import com.miletor.basketball.redesign.ui.components.SitesMap
import com.miletor.basketball.redesign.utils.AppHelper
import com.miletor.basketball.redesign.viewmodels.courts.SitesMapViewModel
import com.miletor.shared.model.Location
import kotlinx.coroutines.launch
import unnamed.toLatLng
import unnamed.toLocation

/**
 * Hosts the search field as an inflated Android view so it can use PlaceArrayAdapter. Places must
 * already be initialized before createClient runs; SitesMapScreen does this before it composes the
 * content that contains this bar. The client and adapter are captured by the factory lambda, which
 * AndroidView runs when it creates the view.
 */
@Composable
private fun AppBar(
    onPlaceClick: (Location) -> Unit,
) {
    val context = LocalContext.current
    val mPlacesClient = Places.createClient(context)
    val placeAdapter = PlaceArrayAdapter(context, R.layout.item_places, mPlacesClient!!)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(75.dp),
    ) {
        AndroidView(
            factory = { ctx ->
                val view =
                    LayoutInflater.from(ctx).inflate(R.layout.layout_search_map, null, false)
                val textField = view.findViewById<AutoCompleteTextView>(R.id.autoCompleteAddress)
                val btnBack = view.findViewById<ImageView>(R.id.back_button)
                btnBack?.setOnClickListener {
                    // Back goes through the activity's back dispatcher, so the same handling as
                    // the system back gesture applies.
                    val activity = AppHelper.getActivity(context)
                    activity?.onBackPressedDispatcher?.onBackPressed()
                }

                textField.setAdapter(placeAdapter)
                textField.setOnItemClickListener { parent, _, position, _ ->
                    val suggestion = parent.getItemAtPosition(position) as PlaceArrayAdapter.PlaceDataModel
                    // Shows the chosen suggestion's full text and puts the cursor at its end.
                    textField.setText(suggestion.fullText)
                    textField.setSelection(textField.length())
                    // Only name and coordinates are requested, so only those are filled in the
                    // response. place.location below relies on LOCATION being in this list.
                    val placeFields =
                        listOf(Place.Field.DISPLAY_NAME, Place.Field.LOCATION)
                    // The fetch is asynchronous; the camera only moves once the success listener
                    // fires.
                    mPlacesClient.fetchPlace(FetchPlaceRequest.newInstance(suggestion.placeId, placeFields))
                        .addOnSuccessListener { response ->
                            val place = response.place
                            // In SitesMapScreen this callback animates the camera and hides the
                            // keyboard; clearing focus takes the cursor off the field.
                            onPlaceClick(place.location.toLocation())
                            textField.clearFocus()
                        }
                        .addOnFailureListener {
                            // On failure the error message is shown as a long toast and the camera
                            // does not move.
                            Toast.makeText(context, it.localizedMessage, Toast.LENGTH_LONG).show()
                        }

                }

                // Tapping the trailing drawable clears the search text
                textField.setOnTouchListener { v, event ->
                    if (event.action == MotionEvent.ACTION_UP && event.rawX >= (textField.right - textField.compoundDrawables[2].bounds.width())) {
                        // Passing true keeps adapter filtering on for the cleared text.
                        textField.setText("", true)
                        // Consuming the release keeps the field from handling it as a normal tap.
                        return@setOnTouchListener true
                    }
                    return@setOnTouchListener false
                }
                view
            },
            modifier = Modifier.fillMaxSize()
        )
    }
}

/**
 * Renders the layout with no sites and no-op callbacks, so the list shows only its empty-state
 * text.
 */
@Composable
private fun CourtMapPreview() {
    val cameraPositionState = rememberCameraPositionState()

    SitesMapContent(
        cameraPositionState = cameraPositionState,
        courts = emptyList(),
        onBoundsChanged = {},
        onPlaceClick = {},
        onCourtClick = {}
    )
}

/**
 * A fixed 75dp card with the distance on the left and the name and address on the right. It also
 * emits a 15dp spacer after itself.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun SiteItem(
    site: Site,
    onClick: () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .height(75.dp),
        onClick = onClick,
        shape = RoundedCornerShape(4.dp),
        backgroundColor = colorResource(id = R.color.cardColor),
        elevation = 0.dp
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Observes the site's distance text so only this row recomposes when it changes; "-"
            // is shown until it has a value.
            Text(
                text = site.displayDistance.observeAsState().value ?: "-",
                modifier = Modifier.width(45.dp),
                color = colorResource(id = R.color.orange),
                fontSize = 40.sp,
                fontFamily = FontFamily(Font(R.font.beni_regular)),
            )
            Spacer(modifier = Modifier.width(15.dp))
            Divider(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(1.dp),
                color = colorResource(id = R.color.backgroundColor)
            )
            Spacer(modifier = Modifier.width(15.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Center
            ) {
                Text(
                    text = site.displayName,
                    color = colorResource(id = R.color.textColor),
                    fontSize = 16.sp,
                    fontFamily = FontFamily(Font(R.font.arco_pro_bold))
                )
                Spacer(modifier = Modifier.height(3.dp))
                Text(
                    text = site.displayAddress,
                    color = colorResource(id = R.color.black72),
                    fontSize = 12.sp,
                    fontFamily = FontFamily(Font(R.font.arco_pro_regular))
                )
            }
        }
    }
    // Sits outside the card, so inside the LazyColumn each item carries its own trailing 15dp gap.
    Spacer(modifier = Modifier.height(15.dp))
}

@Composable
private fun SitesList(
    sites: List<Site>,
    onSiteClick: (Site) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.backgroundColor))
            .padding(start = 15.dp, top = 13.dp, end = 15.dp, bottom = 0.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // An empty 50 by 4dp card drawn as the drag handle at the top of the front layer.
        Card(
            modifier = Modifier
                .width(50.dp)
                .height(4.dp),
            shape = RoundedCornerShape(2.dp),
            backgroundColor = colorResource(id = R.color.cardColorSecond),
            elevation = 0.dp
        ) {
        }

        Spacer(modifier = Modifier.height(15.dp))

        LazyColumn(
            modifier = Modifier
                .weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (sites.isNotEmpty()) {
                // Sites with no distance yet sort last as Double.MAX_VALUE; distances 2.0, null
                // and 0.5 come out as 0.5, 2.0, then the null one. distance.value is read directly
                // rather than observed, so the order only changes when this list recomposes.
                val sortedSites = sites.sortedBy {
                    it.distance.value ?: Double.MAX_VALUE
                }
                items(sortedSites) {
                    SiteItem(
                        site = it,
                        onClick = { onSiteClick(it) }
                    )
                }
            } else {
                // With an empty list, a single text item takes the place of the rows.
                item {
                    Text("No courts found")
                }
            }
        }
    }
}

/**
 * Lays out a backdrop with the search bar as app bar, the map in the back layer and the site list
 * in the front layer. The map's own site clicks do nothing, so only list taps navigate. The front
 * layer peeks 75dp, matching the bar height. Its scrim is fully transparent, so the map never
 * dims.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun SitesMapContent(
    cameraPositionState: CameraPositionState,
    courts: List<Site>,
    onBoundsChanged: (LatLngBounds?) -> Unit,
    onPlaceClick: (Location) -> Unit,
    onCourtClick: (Site) -> Unit
) {
    // Starting Revealed leaves the 420dp map visible with the list below it.
    val scaffoldState = rememberBackdropScaffoldState(BackdropValue.Revealed)
    BackdropScaffold(
        appBar = {
            AppBar(onPlaceClick)
        },
        backLayerContent = {
            SitesMap(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(420.dp),
                cameraPositionState = cameraPositionState,
                sites = courts,
                onBoundsChanged = onBoundsChanged,
                onSiteClick = {}
            )
        },
        frontLayerContent = {
            SitesList(sites = courts, onSiteClick = onCourtClick)
        },
        modifier = Modifier
            .background(colorResource(id = R.color.backgroundColor))
            .fillMaxSize()
            .systemBarsPadding(),
        scaffoldState = scaffoldState,
        peekHeight = 75.dp,
        headerHeight = 75.dp,
        backLayerBackgroundColor = colorResource(id = R.color.backgroundColor),
        frontLayerShape = RoundedCornerShape(0.dp),
        frontLayerElevation = 0.dp,
        frontLayerBackgroundColor = colorResource(id = R.color.backgroundColor),
        frontLayerScrimColor = MaterialTheme.colors.surface.copy(alpha = 0f),
    )

}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun SitesMapScreen(
    location: Location? = null
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current
    // The custom factory passes the location into the constructor. viewModel() reuses an existing
    // instance for the same owner, so the factory runs only when none exists yet.
    val model = viewModel<SitesMapViewModel>(
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(aClass: Class<T>): T {
                return SitesMapViewModel(location) as T
            }
        }
    )
    val activity = AppHelper.getActivity(context)
    // The host must be CourtsActivity; any other activity makes this cast throw
    // ClassCastException.
    val navController = (activity as CourtsActivity).navController

    // This runs on every recomposition and must come before AppBar creates its Places client.
    Places.initializeWithNewPlacesApiEnabled(context, stringResource(id = R.string.google_maps_key));

    // Starting at null keeps the whole screen empty until the view model supplies a location.
    val currentLocationState = model.locationLiveData.observeAsState(null)

    // The camera starts at zoom 15 on the first location. Because the state is remembered, later
    // location updates do not move it.
    currentLocationState.value?.let { myLocation ->
        val cameraPositionState = rememberCameraPositionState {
            position = CameraPosition.fromLatLngZoom(myLocation.toLatLng(), 15f)
        }

        // This one collected list feeds both the map markers and the front-layer list.
        val itemList = model.visibleSites.collectAsState()

        val courts = itemList.value
        SitesMapContent(
            cameraPositionState = cameraPositionState,
            courts = courts,
            onBoundsChanged = model::onBoundsChanged,
            onPlaceClick = {
                (scope.launch {
                    // animate suspends until the move ends, so the bounds read next reflect the
                    // new region at zoom 10. A null projection passes null bounds.
                    cameraPositionState.animate(CameraUpdateFactory.newLatLngZoom(it.toLatLng(), 10f))
                    model.onBoundsChanged(cameraPositionState.projection?.visibleRegion?.latLngBounds)
                })
                keyboardController?.hide()


            },
            onCourtClick = { it ->
                navController.navigate("OVERVIEW${it.navArgs}")
            }
        )

    }
}
