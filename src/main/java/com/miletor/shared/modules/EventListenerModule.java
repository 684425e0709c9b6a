/*
 * Base for modules that both listen to an EventService and act as java.util.Observable sources.
 * onEvent checks the event's action against the subclass's getActions for the event type, then
 * routes by type string to one of thirteen hook methods, each a no-op until a subclass overrides
 * it. setEventService hands the module to the service for registration. Subclasses supply
 * getActions and the other EventListener members and override the hooks for the categories they
 * handle.
 */
package com.miletor.shared.modules;

import com.miletor.shared.services.Event;
import com.miletor.shared.services.EventListener;
import com.miletor.shared.services.EventService;
import com.miletor.shared.util.Log;

import java.util.Observable;

public abstract class EventListenerModule extends Observable implements EventListener {
   private static final String CATEGORY = "com.miletor.basketball.category.";
   private static final String GAME_EVENT = "com.miletor.basketball.category.GAME_EVENT";
   private static final String TAG = "d";
   private static final String UI_EVENT = "com.miletor.basketball.category.UI_EVENT";
   protected EventService eventService;

   /**
    * Every module reports DEFAULT priority unless a subclass overrides this.
    */
   @Override
   public Priority getPriority() {
      return Priority.DEFAULT;
   }

   protected void onAuthEvent(Event event) {
   }

   protected void onBallManagerEvent(Event event) {
   }

   protected void onDiscoveryEvent(Event event) {
   }

   protected void onEquipmentSessionEvent(Event event) {
   }

   protected void onGameEvent(Event event) {
   }

   protected void onLocationEvent(Event event) {
   }

   protected void onNetworkingEvent(Event event) {
   }

   protected void onOSEvent(Event event) {
   }

   protected void onPersistenceStoreEvent(Event event) {
   }

   protected void onSessionEvent(Event event) {
   }

   protected void onSettingsEvent(Event event) {
   }

   protected void onSoundEvent(Event event) {
   }

   protected void onUIEvent(Event event) {
   }

   @Override
   public void onEvent(Event event) {
      try {
         // An action not listed for the event's type stops processing here, so hooks only ever see
         // actions the subclass asked for.
         if (!this.getActions(event.getType()).contains(event.getAction())) {
            return;
         }

         // Type strings come from several namespaces (basketball, shared services, shared
         // equipment); a type with no case here is only logged at debug level.
         switch (event.getType()) {
            case "com.miletor.basketball.category.AUTH_EVENT":
               this.onAuthEvent(event);
               return;
            case "com.miletor.basketball.category.UI_EVENT":
               this.onUIEvent(event);
               return;
            case "com.miletor.shared.services.category.NETWORKING_EVENT":
               this.onNetworkingEvent(event);
               return;
            case "com.miletor.shared.services.category.PERSISTENCE_STORE_EVENT":
               this.onPersistenceStoreEvent(event);
               return;
            case "com.miletor.basketball.category.SESSION_EVENT":
               this.onSessionEvent(event);
               return;
            case "com.miletor.shared.equipment.category.SESSION":
               this.onEquipmentSessionEvent(event);
               return;
            case "com.miletor.shared.equipment.category.MANAGER":
               this.onBallManagerEvent(event);
               return;
            case "com.miletor.basketball.category.GAME_EVENT":
               this.onGameEvent(event);
               return;
            case "com.miletor.shared.services.category.LOCATION_EVENT":
               this.onLocationEvent(event);
               return;
            case "com.miletor.shared.services.category.OS_EVENT":
               this.onOSEvent(event);
               return;
            case "com.miletor.shared.equipment.category.DISCOVERY":
               this.onDiscoveryEvent(event);
               return;
            case "com.miletor.shared.services.category.SETTINGS_EVENT":
               this.onSettingsEvent(event);
               return;
            case "com.miletor.shared.services.category.SOUND_EVENT":
               this.onSoundEvent(event);
               return;
            default:
               break;
         }
         Log.debug(this.getClass().getSimpleName(), "No handler for event " + event.getType());
      } catch (Exception e) {
         Log.debug(this.getClass().getSimpleName(), e.getClass().getSimpleName() + " thrown on " + this.getClass().getSimpleName() + " " + e.getMessage() + ", on action: " + event.getAction());
         e.printStackTrace();
         throw e;
      }
   }

   /**
    * Registers only when the service actually changes and is non-null, so repeating the same call
    * does not register twice; passing null just clears the field.
    */
   public void setEventService(EventService eventService) {
      if (eventService != this.eventService) {
         this.eventService = eventService;
         if (eventService != null) {
            eventService.registerEventListener(this);
         }
      }
   }
}
