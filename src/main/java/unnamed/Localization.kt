package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import android.content.Context
import com.miletor.basketball.Application
import java.util.IllegalFormatException

/**
 * Texts in the app are either string resource names or text to show as is. A key is looked up as
 * a string resource of that name; null when there is none.
 */
internal fun lookupString(key: String, context: Context = Application.instance): String? {
    if (key.isEmpty()) return null
    val id = context.resources.getIdentifier(key, "string", context.packageName)
    return if (id != 0) context.getString(id) else null
}

/**
 * Fills %-placeholders; a template that doesn't take the arguments is returned unfilled rather
 * than failing the screen.
 */
internal fun formatTemplate(template: String, args: Array<out Any?>): String {
    if (args.isEmpty()) return template
    return try {
        String.format(template, *args)
    } catch (e: IllegalFormatException) {
        template
    }
}

/**
 * The resource named by this key, filled with args. Without a resource, defaultValue, then
 * fallback, then the key itself is used.
 */
fun String.getLocalizedString(vararg args: Any?, defaultValue: String? = null, fallback: String? = null): String =
    formatTemplate(lookupString(this) ?: defaultValue ?: fallback ?: this, args)

@JvmName("getLocalizedStringOf")
fun getLocalizedString(key: String, vararg args: Any?, defaultText: String? = null): String =
    key.getLocalizedString(*args, defaultValue = defaultText)

fun String.localizedString(vararg args: Any?): String = this.getLocalizedString(*args)

@JvmName("localizedStringOf")
fun localizedString(key: String, vararg args: Any?): String = key.getLocalizedString(*args)

/** A key or plain text; plain text comes back unchanged. */
fun String.localized(): String = this.getLocalizedString()

fun String.localizedText(): String = this.getLocalizedString()

fun String.toDisplayText(): String = this.getLocalizedString()

/** A configured title may be a resource name or the title itself. */
fun String.resolveTitle(): String = this.getLocalizedString()

fun String.formatString(vararg args: Any?): String = this.getLocalizedString(*args)

fun String.formatWithArgs(vararg args: Any?): String = this.getLocalizedString(*args)

fun getString(key: String): String = key.getLocalizedString()

/** Compose form of the lookup by name, read from the composition's context. */
@Composable
fun stringResource(key: String): String {
    val context = LocalContext.current
    return lookupString(key, context) ?: key
}
