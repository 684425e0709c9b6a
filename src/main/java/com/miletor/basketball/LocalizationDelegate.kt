/*
 * Resolves shared-code strings through getLocalizedString, both with and without format arguments.
 */
package com.miletor.basketball

import com.miletor.shared.util.Resource
import getLocalizedString

class LocalizationDelegate: Resource.Delegate {
    override fun localize(string: String): String = getLocalizedString(string)
    override fun localize(string: String, vararg args: Any?): String = getLocalizedString(string, args)
}
