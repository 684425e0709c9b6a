/*
 * Builds the single Android-backed consistency model: the first call to getInstance creates it
 * with the application context, creates the four services, hands them and the context to the
 * parent, and runs the parent's init. Later calls return that same instance and ignore their
 * context argument.
 */
package com.miletor.shared.modules;

import android.content.Context;

import com.miletor.shared.equipment.model.android.AndroidBallManager_;
import com.miletor.shared.services.AndroidEventService_;
import com.miletor.shared.services.AndroidFirestorePersistenceService_;
import com.miletor.shared.services.AndroidStorageService_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AndroidConsistencyModel extends ConsistencyModel {

	private static AndroidConsistencyModel instance;

	private Context androidContext;

	// Singleton constructor
	private AndroidConsistencyModel(Context context) {
		this.androidContext = context;
	}

	// Static methods -----------------------------------------------------------------------------

	public static AndroidConsistencyModel getInstance(Context context) {
		if (instance == null) {
			// The current AndroidAnnotations view-change notifier is cleared while the services
			// are built and restored afterwards, so service construction runs with no notifier
			// set.
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);

			// Keeps the application context, not the caller's, because the instance lives for the
			// whole process.
			instance = new AndroidConsistencyModel(context.getApplicationContext());
			instance.initServices();

			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}

		return instance;
	}

	// Initialization ----------------------------------------------------------------------------

	private void initServices() {
		this.androidPersistenceService = AndroidFirestorePersistenceService_.getInstance_(this.androidContext);
		this.eventService = AndroidEventService_.getInstance_(this.androidContext);
		this.androidStorageService = AndroidStorageService_.getInstance_(this.androidContext);
		this.androidBallManager = AndroidBallManager_.getInstance_(this.androidContext);
		// The context must be assigned before init(), which reads its assets to load the models.
		this.context = this.androidContext;
		init();
	}

}
