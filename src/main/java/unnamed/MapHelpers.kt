package unnamed

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.miletor.shared.model.Location
import com.miletor.shared.modules.LocationTracker

/** A missing coordinate counts as 0. */
fun Location.toLatLng(): LatLng = LatLng(latitude ?: 0.0, longitude ?: 0.0)

val Location.latLng: LatLng
    get() = toLatLng()

fun LatLng.toLocation(): Location {
    val lat = latitude
    val lng = longitude
    return object : Location {
        override fun getLatitude(): Double? = lat

        override fun getLongitude(): Double? = lng
    }
}

/** Whether the other bounds lie wholly inside these. */
fun LatLngBounds.containsBounds(other: LatLngBounds): Boolean =
    contains(other.northeast) && contains(other.southwest)

/** A location without both coordinates is never inside. */
fun LatLngBounds.containsLocation(location: Location?): Boolean {
    val lat = location?.latitude ?: return false
    val lng = location.longitude ?: return false
    return contains(LatLng(lat, lng))
}

/** Metres between the north-east and south-west corners. */
fun LatLngBounds.getBoundsDiagonalDistance(): Double =
    LocationTracker.distanceBetween(northeast.toLocation(), southwest.toLocation())
