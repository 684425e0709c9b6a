package com.miletor.basketball.redesign.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.miletor.basketball.redesign.base.Site
import com.miletor.shared.model.Location
import unnamed.toLatLng
import unnamed.toLocation

private const val SITE_ZOOM = 15f

/**
 * A map centred on where the site is, with a pin on it. Given onLocationChange (the site's editor),
 * the pin can be dragged or put down with a tap, and each new place is handed on; without it the
 * map only shows the site.
 */
@Composable
fun SiteLocation(
    modifier: Modifier = Modifier,
    site: Site,
    onLocationChange: ((Location) -> Unit)? = null,
) {
    val mapView = rememberMapViewWithLifecycle()
    val currentOnLocationChange by rememberUpdatedState(onLocationChange)

    AndroidView(factory = { mapView }, modifier = modifier)

    LaunchedEffect(mapView, site) {
        val map = mapView.awaitMap()
        map.clear()
        // A new site may have no place yet: then there is no pin until the editor puts one down.
        val position = site.location?.toLatLng()
        var pin = position?.let {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(it, SITE_ZOOM))
            map.addMarker(pinOptions(it, site).draggable(onLocationChange != null))
        }
        if (onLocationChange == null) return@LaunchedEffect

        map.setOnMapClickListener { latLng ->
            pin?.position = latLng
            if (pin == null) pin = map.addMarker(pinOptions(latLng, site).draggable(true))
            currentOnLocationChange?.invoke(latLng.toLocation())
        }
        map.setOnMarkerDragListener(object : GoogleMap.OnMarkerDragListener {
            override fun onMarkerDragStart(marker: Marker) = Unit

            override fun onMarkerDrag(marker: Marker) = Unit

            override fun onMarkerDragEnd(marker: Marker) {
                val dropped: LatLng = marker.position
                currentOnLocationChange?.invoke(dropped.toLocation())
            }
        })
    }
}

private fun pinOptions(position: LatLng, site: Site) = MarkerOptions().position(position).title(site.displayName)
