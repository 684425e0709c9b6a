/*
 * Lets the find-my-ball filter ask whether a ball may be advertised, and saves each reported
 * sighting as a new Firestore document under that ball's sightings collection.
 */
package com.miletor.basketball

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import com.miletor.shared.equipment.model.impl.SportIQTagResolver
import com.miletor.shared.services.AndroidFirestorePersistenceService_

class FindMyBallDelegate(private val persistenceService: AndroidFirestorePersistenceService_) :
   SportIQTagResolver.FindMyBallFilter.Delegate {

   /**
    * The ball status values 1 and 2 block advertising.
    */
   private val cannotAdvertiseStates = listOf(1, 2)

   /**
    * A ball with no bound service, no status entry or no status counts as advertisable and returns
    * true.
    */
   override fun canAdvertise(mac: String): Boolean {
      return Application.instance?.shootService?.ballStatus?.get(mac)?.status?.let {
         !cannotAdvertiseStates.contains(it)
      } ?: true
   }

   override fun store(mac: String?, latitude: Double?, longitude: Double?, batteryLevel: Int?) {
      // All four values are required, and a null throws NullPointerException.
      storeSighting(mac!!, latitude!!, longitude!!, batteryLevel!!)
   }

   private fun storeSighting(mac: String, lat: Double, lng: Double, batteryLevel: Int) {
      "Updating $mac with $lat;$lng"
      // document() creates a new auto-ID document, so sightings accumulate instead of overwriting
      // each other. date is stored as epoch milliseconds.
      FirebaseFirestore.getInstance()
         .collection("/equipments/$mac/sightings")
         .document().set(
            mapOf<String, Any?>(
               "date" to System.currentTimeMillis(),
               "location" to GeoPoint(lat, lng),
               "observer" to (persistenceService.currentPlayer?.identifier ?: "unknown"),
               "batteryLevel" to batteryLevel
            )
         ).addOnCompleteListener {
            "updated: ${it.exception}"
         }

   }
}
