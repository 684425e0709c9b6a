package com.miletor.basketball.jobs

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.miletor.basketball.Screen
import com.miletor.basketball.redesign.utils.AppPreferences
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInExploreTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        return (global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>).toList()
    }
    private fun views(view: View): Sequence<View> = sequence {
        yield(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) yieldAll(views(view.getChildAt(i)))
    }
    private fun tree(node: SemanticsNode): Sequence<SemanticsNode> = sequence { yield(node); for (c in node.children) yieldAll(tree(c)) }
    private fun nodes() = windows().flatMap { root -> views(root).filterIsInstance<RootForTest>().flatMap { tree(it.semanticsOwner.unmergedRootSemanticsNode) }.toList() }
    private fun dumpAll(): String = buildString {
        for (w in windows()) {
            appendLine("== window $w")
            for (v in views(w).filter { it.isShown }) {
                val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrDefault("${v.id}") else ""
                val text = (v as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
                if (id.isNotEmpty() || text.isNotEmpty()) appendLine("view ${v.javaClass.simpleName} $id$text")
            }
            for (root in views(w).filterIsInstance<RootForTest>()) for (n in tree(root.semanticsOwner.unmergedRootSemanticsNode)) {
                appendLine("compose#${n.id} click=${n.config.getOrNull(SemanticsActions.OnClick) != null} ${n.config.getOrNull(SemanticsProperties.Text)} ${n.config.getOrNull(SemanticsProperties.ContentDescription)} ${n.config.getOrNull(SemanticsProperties.EditableText)}")
            }
        }
    }

    private fun clickables(activity: android.app.Activity) = Screen.semantics(activity).filter { it.config.getOrNull(SemanticsActions.OnClick) != null }

    @Test
    fun exploreGoogle() {
        Thread.setDefaultUncaughtExceptionHandler { t, e -> java.io.File("/tmp/signin-uncaught.txt").appendText("UNCAUGHT $t\n" + e.stackTraceToString() + "\n"); Runtime.getRuntime().halt(3) }
        AppPreferences.isWelcomeCarouselShown = true
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Screen.launch(launcher)
        clickables(activity)[0].config[SemanticsActions.OnClick].action?.invoke()
        Screen.idle()
        val started = shadowOf(activity).nextStartedActivityForResult
        println("EXPLORE2 ${started?.intent} ${started?.intent?.extras?.keySet()} ${started?.requestCode}\n" + dumpAll())
        val payload = android.util.Base64.encodeToString("{\"email\":\"gil@example.com\"}".toByteArray(), android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING)
        val account = com.google.android.gms.auth.api.signin.GoogleSignInAccount.zab(null, "h.$payload.s", "gil@example.com", null, null, null, null, 0L, "gil@example.com", emptySet<com.google.android.gms.common.api.Scope>())
        shadowOf(activity).receiveResult(started.intent, android.app.Activity.RESULT_OK, android.content.Intent().putExtra("googleSignInAccount", account))
        Screen.idle(2)
        println("EXPLORE3 ${com.google.firebase.auth.FirebaseAuth.getInstance().currentUser?.email} ${shadowOf(app).nextStartedActivity}\n" + dumpAll())
    }

    @Test
    fun exploreEmail() {
        AppPreferences.isWelcomeCarouselShown = true
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Screen.launch(launcher)
        clickables(activity)[1].config[SemanticsActions.OnClick].action?.invoke()
        Screen.idle()
        println("EXPLORE4\n" + dumpAll())
        Screen.click(activity, "Show password")
        println("EXPLORE5\n" + dumpAll())
    }
    @Test
    fun explore() {
        AppPreferences.isWelcomeCarouselShown = true
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Screen.launch(launcher)
        println("EXPLORE1\n" + dumpAll())
        val buttons = Screen.semantics(activity).filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
        buttons[0].config[SemanticsActions.OnClick].action?.invoke()
        Screen.idle()
        val started = shadowOf(activity).nextStartedActivityForResult
        println("EXPLORE2 ${started?.intent} ${started?.intent?.extras?.keySet()} ${started?.requestCode}\n" + dumpAll())
    }
}
