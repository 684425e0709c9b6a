/*
 * Sets what the app-level listener receives: events of category FRIEND_EVENT with the actions
 * FRIEND_FOUND and FRIEND_REQUEST, at UI priority. Application creates one instance, registers it
 * in onCreate and onStart, and unregisters it in onStop.
 */
package com.miletor.basketball

import com.miletor.shared.services.Event
import com.miletor.shared.services.EventListener

class ApplicationEventListener : EventListener {

   override fun getEventTypes(): List<String> {
      return listOf("com.miletor.basketball.category.FRIEND_EVENT")
   }

   override fun getActions(type: String?): List<String> {
      return listOf(
         "com.miletor.basketball.action.FRIEND_FOUND",
         "com.miletor.basketball.action.FRIEND_REQUEST"
      )
   }

   override fun onEvent(event: Event) {
      "onEvent: ${event.type} and ${event.action}"
   }

   override fun getPriority(): EventListener.Priority {
      return EventListener.Priority.UI
   }

}
