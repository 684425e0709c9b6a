/*
 * Makes both system bars transparent with light icons, then gives the status bar dark icons only
 * in light mode.
 */
package com.miletor.basketball

import androidx.compose.ui.graphics.Color
import com.google.accompanist.systemuicontroller.SystemUiController

/** Applies the system bar colors and appearance for the current theme. */
internal class SystemBarsAction(
    private val systemUiController: SystemUiController,
    private val darkMode: Boolean,
) : () -> Unit {

    override fun invoke() {
        systemUiController.setSystemBarsColor(
            color = Color.Transparent,
            darkIcons = false,
        )
        // Runs after setSystemBarsColor, so it overrides that call's darkIcons = false for the
        // status bar.
        if (!darkMode) {
            systemUiController.statusBarDarkContentEnabled = true
        }
        systemUiController.navigationBarDarkContentEnabled = false
    }
}
