package com.miletor.basketball.redesign.activities

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.miletor.basketball.redesign.ui.stats.ShareSession
import unnamed.decodeBase64Bitmap

// Share screen for the bitmap passed in the "bitmap" argument.
internal val shareSessionContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
    ShareSession(decodeBase64Bitmap(backStackEntry.arguments?.getString("bitmap")))
}
