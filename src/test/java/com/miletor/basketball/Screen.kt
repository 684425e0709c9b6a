package com.miletor.basketball

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.os.Handler
import android.view.Choreographer
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import com.google.firebase.auth.FirebaseAuth
import com.miletor.shared.services.AndroidLocationService_
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import android.os.Looper
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor

/** Reads a screen as a person sees it: views with their ids and texts, and the Compose semantics texts. */
object Screen {
    fun idle(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Signs [email] in with the Auth stand-in, making the account on its first use. */
    fun signIn(email: String, password: String = "start-password") {
        val auth = FirebaseAuth.getInstance()
        val task = auth.createUserWithEmailAndPassword(email, password)
        idle()
        if (!task.isSuccessful) auth.signInWithEmailAndPassword(email, password)
        idle()
    }

    /**
     * Compose's AndroidUiDispatcher is one per JVM and posts to the main looper only while no post of its own is
     * pending. A dispatch after a test's last idle (an image load ending on Glide's thread) is dropped when Robolectric
     * resets the looper, and from then on no screen recomposes: posting its callback again runs what it holds.
     */
    fun wakeCompose() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.get(dispatcher)
        val callback = field("dispatchCallback")
        (field("handler") as Handler).post(callback as Runnable)
        (field("choreographer") as Choreographer).postFrameCallback(callback as Choreographer.FrameCallback)
    }

    /** Launches [intent]'s activity as the system does, then each activity it starts in turn; the last one. */
    fun launch(intent: Intent, onScreen: (Activity) -> Unit = {}): Activity {
        wakeCompose()
        var next: Intent? = intent
        var activity: Activity? = null
        for (step in 1..6) {
            if (next?.component == null) break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(type, next).setup().get()
            idle(2)
            onScreen(activity)
            next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        }
        return activity!!
    }

    private fun roots(activity: Activity): List<View> = listOf(activity.window.decorView)

    fun views(view: View): Sequence<View> = sequence {
        yield(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) yieldAll(views(view.getChildAt(i)))
    }

    fun nodes(node: SemanticsNode): Sequence<SemanticsNode> = sequence {
        yield(node)
        for (child in node.children) yieldAll(nodes(child))
    }

    /** Lets the app's other threads (Firestore, HTTP) finish while the main looper's clock runs on, frame by frame. */
    fun settle(seconds: Int = 1) = repeat(seconds * 10) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    /** Lazy lists compose their rows only after layout: lays out [activity]'s Compose roots. */
    fun layout(activity: Activity) = views(activity.window.decorView).filterIsInstance<RootForTest>().forEach { it.measureAndLayoutForTest() }

    /** Every window's root view: activities' and dialogs' (a dialog is a window of its own). */
    fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        return (global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>).toList()
    }

    /** The semantics nodes of every window, laid out first so that lazy lists compose their rows. */
    fun allNodes(): List<SemanticsNode> = windows().flatMap { root ->
        views(root).filterIsInstance<RootForTest>().onEach { it.measureAndLayoutForTest() }
            .flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }.toList()
    }

    /** The texts and content descriptions of every window's Compose nodes. */
    fun allTexts(): List<String> = allNodes().flatMap { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

    fun semantics(activity: Activity): List<SemanticsNode> = roots(activity).flatMap { root ->
        views(root).filterIsInstance<RootForTest>().flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /** Every text shown: TextViews' and Compose's (texts, editable texts, content descriptions). */
    fun texts(activity: Activity): List<String> {
        val fromViews = roots(activity).flatMap { views(it) }
            .filter { it.isShown && it is TextView && it.text.isNotEmpty() }.map { (it as TextView).text.toString() }
        val fromCompose = semantics(activity).flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        }
        return fromViews + fromCompose
    }

    /** Clicks the Compose node or view that shows [text]. */
    fun click(activity: Activity, text: String) {
        val node = semantics(activity).firstOrNull { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null && nodes(n).any { c ->
                c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
            }
        }
        if (node != null) {
            node.config[SemanticsActions.OnClick].action?.invoke()
        } else {
            roots(activity).flatMap { views(it) }.first { it is TextView && it.text.toString() == text && it.isShown }.performClick()
        }
        idle()
    }

    /** Clicks [text] in the dialog shown last (Compose dialogs have windows of their own). */
    fun clickInDialog(text: String) {
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        views(root).filterIsInstance<RootForTest>().flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }.first { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null &&
                nodes(n).any { c -> c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        }.config[SemanticsActions.OnClick].action?.invoke()
        idle()
    }

    fun dump(activity: Activity): String = buildString {
        appendLine("== ${activity.javaClass.name}")
        for (v in roots(activity).flatMap { views(it) }.filter { it.isShown }) {
            val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrDefault("${v.id}") else ""
            val text = (v as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
            if (id.isNotEmpty() || text.isNotEmpty()) appendLine("view ${v.javaClass.simpleName} $id$text")
        }
        for (node in semantics(activity)) {
            val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            if (texts.isNotEmpty()) appendLine("compose ${texts.joinToString(" | ")}")
        }
    }

    /** [activity]'s window drawn into a bitmap (real pixels under GraphicsMode NATIVE). */
    fun capture(activity: Activity): Bitmap {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        return bitmap
    }

    fun screenshot(activity: Activity, file: File) {
        val bitmap = capture(activity)
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Puts the phone at [lat], [lon] with location and Bluetooth on and permitted. The app's location
     * service is a process-wide singleton that keeps listening on the first test's LocationManager, and
     * that manager holds back fixes within a minute of the last: a later fix goes to the listener itself.
     */
    fun standAt(lat: Double, lon: Double) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
        }
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setLocationEnabled(true)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(fix)
        if (FirebaseAuth.getInstance().currentUser != null) AndroidLocationService_.getInstance_(app).onLocationChanged(fix)
        settle(2)
    }
}
