package com.miletor.basketball

import android.content.ComponentName
import android.content.ContentProvider
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.content.pm.PackageManager
import com.miletor.basketball.service.ShootService
import com.miletor.stubs.servers.HostServers
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication

/**
 * The host's part of an app's start, which Robolectric leaves out (registered in robolectric.properties):
 * Android installs the manifest's content providers (FirebaseInitProvider, androidx.startup) before the
 * Application's own onCreate runs; it creates a bound local service (ShootService) and hands its binder to
 * onServiceConnected; and the servers that stand in for the app's web APIs run on this machine.
 */
@Implements(android.app.Application::class)
class HostShadowApplication : ShadowApplication() {
    @RealObject
    private lateinit var app: android.app.Application

    @Implementation
    fun onCreate() {
        runCatching { HostServers.start() } // another sandbox's servers may hold the ports already
        // Crashlytics ends the process on an uncaught error unless a default handler is there to hand it to:
        // here the test JVM prints it, as a plain JVM does, and goes on.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler { thread, error -> System.err.println("Uncaught in ${thread.name}: $error") }
        }
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
        for (provider in info.providers.orEmpty().sortedByDescending { it.initOrder }) {
            (Class.forName(provider.name).getDeclaredConstructor().newInstance() as ContentProvider).attachInfo(app, provider)
        }
        val intent = Intent(app, ShootService::class.java)
        val service = Robolectric.buildService(ShootService::class.java, intent)
        setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, ShootService::class.java), service.get().onBind(intent))
        Handler(Looper.getMainLooper()).post { service.create() } // before the connection is handed on
    }
}
