/*
 * Holds one court's location and display data in mutable fields, which Firestore fills on
 * deserialization or the companion functions fill directly. parse reads numeric latitude and
 * longitude from a DocumentSnapshot and passes them to createCourt. createCourt looks up a name
 * and an address by reverse geocoding on the IO dispatcher, and marks the court as the home court
 * when its coordinates exactly match the given one. calculateDistance, reset and copy then work on
 * a built instance.
 */
package com.miletor.basketball.redesign.models

import android.location.Address
import android.location.Geocoder
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.DocumentSnapshot
import com.google.maps.android.SphericalUtil
import com.miletor.basketball.Application
import com.miletor.shared.model.Venue
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class CourtModel {

    /**
     * Firestore sets this from the document's ID, not from a stored field, when it maps a snapshot
     * to this class.
     */
    @DocumentId
    var id = ""

    var name = ""

    var isHomeCourt = false

    var latitude = 0.0

    var longitude = 0.0

    /**
     * Starts as true and createCourt keeps it; only reset clears it to false.
     */
    var isCalibrated: Boolean = true

    var address: String = ""

    var isNearbyCourt = false

    var venue: Venue? = null

    var isPrivate = false

    /**
     * Distance in meters from the last position given to calculateDistance; 0.0 until then, and
     * reset sets it back to 0.0.
     */
    var distance: Double = 0.0

    var isEditable = false

    companion object {
        /**
         * Runs two separate geocoder lookups in turn, first the name and then the address. Each
         * lookup falls back to "" on failure, so a court is always returned.
         */
        suspend fun createCourt(id: String, latitude: Double, longitude: Double, homeCourt: CourtModel?): CourtModel {
            val court = CourtModel()
            court.id = id
            court.name = getName(latitude, longitude)
            court.address = getAddress(latitude, longitude)
            court.latitude = latitude
            court.longitude = longitude
            // A court at the exact location of the home court is the home court
            if (homeCourt != null) {
                // Exact double comparison: 40.0 against 40.0000001 does not count as the home
                // court.
                if (latitude == homeCourt.latitude && longitude == homeCourt.longitude) {
                    court.isHomeCourt = true
                }
            }

            return court
        }

        suspend fun getAddress(latitude: Double, longitude: Double): String {
            // Geocoder lookups block, so they run on Dispatchers.IO while the caller suspends on
            // await. Any exception is turned into "".
            val job = CoroutineScope(Dispatchers.IO).async {
                try {
                    val geocoder = Geocoder(Application.getInstance(), Locale.getDefault())
                    // Asks for at most one result; a null list gives "".
                    val addresses: List<Address> = geocoder.getFromLocation(latitude, longitude, 1) ?: return@async ""

                    val address =
                        if (addresses != null && addresses.isNotEmpty()) {
                            // Only the first line of the first result is used.
                            addresses[0].getAddressLine(0)
                        } else {
                            ""
                        }

                    address
                } catch (ex: Exception) {
                    return@async ""
                }
            }

            return job.await()
        }

        suspend fun getName(latitude: Double, longitude: Double): String {
            val job = CoroutineScope(Dispatchers.IO).async {
                try {
                    val geocoder = Geocoder(Application.getInstance(), Locale.getDefault())
                    val addresses: List<Address> = geocoder.getFromLocation(latitude, longitude, 1) ?: return@async ""

                    // Prefer the locality, fall back to the feature name
                    val address =
                        if (addresses != null && addresses.isNotEmpty()) {
                            // Example: locality "" with featureName "Park" gives "Park"; if both
                            // are blank, the result is "".
                            if (addresses[0].locality != null && !addresses[0].locality.isNullOrBlank()) {
                                addresses[0].locality
                            } else if (addresses[0].featureName != null && !addresses[0].featureName.isNullOrBlank()) {
                                addresses[0].featureName
                            } else {
                                ""
                            }
                        } else {
                            ""
                        }

                    address
                } catch (ex: Exception) {
                    return@async ""
                }
            }

            return job.await()
        }

        suspend fun parse(document: DocumentSnapshot, homeCourt: CourtModel?): CourtModel? {
            val id = document.id
            // The as? Number cast accepts Long or Double values, so a stored 40 becomes 40.0. A
            // missing or non-numeric field gives null, and then the whole court is skipped.
            val latitude = document.get("latitude") as? Number
            val longitude = document.get("longitude") as? Number
            if (latitude != null && longitude != null) {
                return createCourt(id, latitude.toDouble(), longitude.toDouble(), homeCourt)
            }

            return null
        }
    }

    fun calculateDistance(currentLatLng: LatLng) {
        // Great-circle distance in meters from the given position to this court.
        distance = SphericalUtil.computeDistanceBetween(currentLatLng, LatLng(latitude, longitude))
    }

    fun copy(): CourtModel {
        // Does a Gson JSON round trip, so the result is a separate instance built from the
        // serialized fields.
        val serializable = com.google.gson.Gson().toJson(this)
        return com.google.gson.Gson().fromJson(serializable, CourtModel::class.java)
    }

    /**
     * Keeps id, isNearbyCourt, venue and isEditable, and leaves name empty instead of geocoding it
     * again. The address lookup suspends before the new coordinates are assigned, so the old
     * coordinates stay in place until it finishes.
     */
    suspend fun reset(location: LatLng) {
        name = ""
        isPrivate = false
        isHomeCourt = false
        isCalibrated = false
        distance = 0.0
        address = getAddress(location.latitude, location.longitude)
        latitude = location.latitude
        longitude = location.longitude
    }
}
