/*
 * Maps an equipment identifier to a size flag by looking up its stored Equipment record: 1 when
 * the model text contains 7, otherwise 0.
 */
package com.miletor.basketball

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.miletor.shared.model.Equipment
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import recognition.SensorTracker

class BallSizeResolver(private val persistenceService: AndroidFirestorePersistenceService_) :
   SensorTracker.BallSizeProvider {

   override fun getBallSize(identifier: String?): Int {
      identifier?.let {
         persistenceService[it, Equipment::class.java]?.let { bluetoothEquipment ->
            bluetoothEquipment.model?.let {
               // Example: the model "size 7" gives 1 and "size 6" gives 0. A null identifier or a
               // missing record gives 0, and a record without a model logs the identifier to
               // Crashlytics and gives 0.
               return if (it.contains("7")) {
                  1
               } else 0
            } ?: FirebaseCrashlytics.getInstance().log(identifier)
         }
      }
      return 0
   }
}
