import unnamed.getLocalizedString as localizedWithArgs
import unnamed.isNetworkAvailable as networkAvailable

/**
 * Root-package forms of the localization and network helpers for the files that import them
 * without a package; each hands over to the one in package unnamed.
 */
fun String.formatString(vararg args: Any?): String = localizedWithArgs(*args)

/** args arrive as one array from the shared Resource delegate, and are spread here. */
fun getLocalizedString(key: String, args: Array<out Any?> = emptyArray(), defaultValue: String? = null): String =
    key.localizedWithArgs(*args, defaultValue = defaultValue)

fun isNetworkAvailable(): Boolean = networkAvailable()
