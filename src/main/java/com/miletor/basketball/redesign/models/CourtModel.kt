package com.miletor.basketball.redesign.models

import android.location.Address
import android.location.Geocoder
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.firestore.d_2
import com.google.firebase.firestore.i_2
import com.miletor.basketball.Application
import com.miletor.shared.model.Venue
import java.util.Locale
import xe.b_2
import zj.h_2
import zj.l0_2
import zj.y0_2

class CourtModel {

    @d_2
    var id = ""

    var name = ""

    var isHomeCourt = false

    var latitude = 0.0

    var longitude = 0.0

    var isCalibrated: Boolean = true

    var address: String = ""

    var isNearbyCourt = false

    var venue: Venue? = null

    var isPrivate = false

    var distance: Double = 0.0

    var isEditable = false

    companion object {
        /**
         * Name and address come from reverse geocoding the same point; either is an empty string
         * when the lookup fails or finds nothing. isCalibrated keeps its default of true here.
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
                if (latitude == homeCourt.latitude && longitude == homeCourt.longitude) {
                    court.isHomeCourt = true
                }
            }

            return court
        }

        /**
         * Returns the first address line of the first geocoder result, or an empty string when the
         * geocoder returns null, finds no result or throws.
         */
        suspend fun getAddress(latitude: Double, longitude: Double): String {
            val job = h_2.b(l0_2.a(y0_2.b())) {
                try {
                    val geocoder = Geocoder(Application.getInstance(), Locale.getDefault())
                    val addresses: List<Address> = geocoder.getFromLocation(latitude, longitude, 1) ?: return@b ""

                    val address =
                        if (addresses != null && addresses.isNotEmpty()) {
                            addresses[0].getAddressLine(0)
                        } else {
                            ""
                        }

                    address
                } catch (ex: Exception) {
                    return@b ""
                }
            }

            return job.R0()
        }

        /**
         * Same lookup as getAddress; falls back to an empty string when the first result has
         * neither a locality nor a feature name.
         */
        suspend fun getName(latitude: Double, longitude: Double): String {
            val job = h_2.b(l0_2.a(y0_2.b())) {
                try {
                    val geocoder = Geocoder(Application.getInstance(), Locale.getDefault())
                    val addresses: List<Address> = geocoder.getFromLocation(latitude, longitude, 1) ?: return@b ""

                    // Prefer the locality, fall back to the feature name
                    val address =
                        if (addresses != null && addresses.isNotEmpty()) {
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
                    return@b ""
                }
            }

            return job.R0()
        }

        /**
         * Returns null unless both fields are present and numeric; any Number type is accepted and
         * widened to Double.
         */
        suspend fun parse(document: i_2, homeCourt: CourtModel?): CourtModel? {
            val id = document.k()
            val latitude = document.f("latitude") as? Number
            val longitude = document.f("longitude") as? Number
            if (latitude != null && longitude != null) {
                return createCourt(id, latitude!!.toDouble(), longitude!!.toDouble(), homeCourt)
            }

            return null
        }
    }

    fun calulateDistance(currentLatLng: LatLng) {
        distance = b_2.b(currentLatLng, LatLng(latitude, longitude))
    }

    fun copy(): CourtModel {
        val serializable = com.google.gson.d_2().u(this)
        return com.google.gson.d_2().k(serializable, CourtModel::class.java)
    }

    /**
     * Moves this court to a new location and clears its flags; id, venue, isEditable and
     * isNearbyCourt are kept. The name stays empty rather than being looked up again.
     */
    suspend fun reset(location: LatLng) {
        name = ""
        isPrivate = false
        isHomeCourt = false
        isCalibrated = false
        distance = 0.0
        // The address is fetched before the coordinates change, so the old coordinates remain
        // until this call returns.
        address = getAddress(location.a, location.b)
        latitude = location.a
        longitude = location.b
    }
}
