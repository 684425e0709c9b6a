package defaults

import com.miletor.basketball.Application

/**
 * The in-app Remote Config defaults (res/xml/remote_config_defaults.xml). The given R names no
 * such resource, so the id is looked up by name once the Application has set its instance.
 */
object RemoteConfigDefaults {
    val resourceId: Int
        get() = Application.instance.resources.getIdentifier("remote_config_defaults", "xml", Application.instance.packageName)
}
