/*
 * Builds the single location module once from the application context. It gives the module the
 * location and event service instances from the generated classes, then runs
 * LocationModuleBase.init to hand them to the tracker.
 */
package com.miletor.shared.modules;

import android.content.Context;

import com.miletor.shared.services.AndroidEventService_;
import com.miletor.shared.services.AndroidLocationService_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LocationModule extends LocationModuleBase {
   private static LocationModule instance;
   private Context context;

   public static LocationModule getInstance(Context context) {
      if (instance == null) {
         // No view-change notifier is installed while the services are created, and the previous
         // one is restored afterwards. The first caller's context is the one kept.
         OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
         instance = new LocationModule(context.getApplicationContext());
         instance.initServices();
         OnViewChangedNotifier.replaceNotifier(previousNotifier);
      }

      return instance;
   }

   private LocationModule(Context context) {
      this.context = context;
   }

   private void initServices() {
      this.androidLocationService = AndroidLocationService_.getInstance_(this.context);
      this.eventService = AndroidEventService_.getInstance_(this.context);
      init();
   }
}
