/*
 * Holds one process-wide AndroidModules, built on first request from the application context
 * rather than the caller's context. Its inherited service fields are filled from the
 * AndroidAnnotations-generated persistence, event and ball-manager singletons, and init() runs
 * only after all of them and the context are assigned.
 */
package com.miletor.shared.modules;

import android.content.Context;

import com.miletor.shared.equipment.model.android.AndroidBallManager_;
import com.miletor.shared.services.AndroidEventService_;
import com.miletor.shared.services.AndroidFirestorePersistenceService_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AndroidModules extends DirectionEstimatorBase {
   private static AndroidModules instance;
   private Context appContext;

   private AndroidModules(Context context) {
      this.appContext = context;
   }

   public static AndroidModules getInstance(Context context) {
      if (instance == null) {
         // The current AndroidAnnotations view-change notifier is swapped for null while the
         // generated singletons are created and restored afterwards, so their setup does not
         // register with a notifier that a view may have left active.
         OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
         instance = new AndroidModules(context.getApplicationContext());
         instance.initServices();
         OnViewChangedNotifier.replaceNotifier(previousNotifier);
      }

      return instance;
   }

   private void initServices() {
      this.androidPersistenceService = AndroidFirestorePersistenceService_.getInstance_(this.appContext);
      this.androidEventService = AndroidEventService_.getInstance_(this.appContext);
      this.androidBallManager = AndroidBallManager_.getInstance_(this.appContext);
      this.context = this.appContext;
      this.init();
   }
}
