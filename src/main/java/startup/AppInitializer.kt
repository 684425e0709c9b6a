package startup

import android.app.Application
import com.google.firebase.FirebaseApp
import com.miletor.basketball.BuildConfig
import timber.log.Timber

/**
 * The first step of Application.onCreate: what the rest of onCreate reads must exist before it.
 */
object AppInitializer {
    fun init(application: Application) {
        // FirebaseInitProvider normally does this before onCreate; when no provider ran, every
        // Firebase getInstance() below would throw.
        if (FirebaseApp.getApps(application).isEmpty()) {
            FirebaseApp.initializeApp(application)
        }
        // Timber logs nothing until a tree is planted; release builds keep it silent.
        if (BuildConfig.DEBUG && Timber.treeCount == 0) {
            Timber.plant(Timber.DebugTree())
        }
    }
}
