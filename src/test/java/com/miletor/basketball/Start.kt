package com.miletor.basketball

import android.content.Intent
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The program's start (README): launches the manifest's launcher activity as a phone does, follows the
 * activities it starts, prints each screen and writes target/screenshot.png. Optional, as a phone can be
 * started so too: -Dstart.user=EMAIL (signed in), -Dstart.activity=CLASS, -Dstart.data=URI,
 * -Dstart.extras=KEY=VALUE,KEY=VALUE.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("start.user")?.takeIf { it.isNotEmpty() }?.let { Screen.signIn(it) }
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        System.getProperty("start.activity")?.takeIf { it.isNotEmpty() }?.let { intent = Intent().setClassName(app, it) }
        System.getProperty("start.data")?.takeIf { it.isNotEmpty() }?.let { intent.action = Intent.ACTION_VIEW; intent.data = Uri.parse(it) }
        System.getProperty("start.extras")?.split(",")?.filter { "=" in it }?.forEach {
            intent.putExtra(it.substringBefore("="), it.substringAfter("="))
        }
        val activity = Screen.launch(intent) { print(Screen.dump(it)) }
        Screen.screenshot(activity, File("target/screenshot.png"))
        println("screenshot: target/screenshot.png")
    }
}
