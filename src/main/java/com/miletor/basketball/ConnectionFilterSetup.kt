/*
 * Builds the final scan filter once the app's filters are ready. setup suspends on
 * Application.filtersChannel, appends a GameModuleLoadedFilter bound to the shoot service as the
 * last filter, and passes the CompoundFilter to Application.setupFilter. Each call consumes one
 * array from the channel.
 */
package com.miletor.basketball

import com.miletor.basketball.service.ShootService
import com.miletor.shared.equipment.model.impl.SportIQTagResolver
import com.miletor.shared.viewcontroller.AbstractShootDelegate

class ConnectionFilterSetup(private val application: Application, private val service: ShootService) {

   suspend fun setup() {
      application.filtersChannel.receive()
         .let { applicationFilters ->
            val filters = arrayOf<SportIQTagResolver.Filter>(
               *applicationFilters,
               AbstractShootDelegate.GameModuleLoadedFilter(service)
            )
            application.setupFilter(
               SportIQTagResolver.CompoundFilter(*filters)
            )
         }
   }
}
