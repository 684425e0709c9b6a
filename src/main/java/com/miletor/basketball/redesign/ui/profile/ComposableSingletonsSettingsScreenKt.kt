/*
 * Provides a question-mark icon lambda with a RowScope receiver, for row-based slots.
 */
package com.miletor.basketball.redesign.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.miletor.basketball.R

object ComposableSingletonsSettingsScreenKt {
    /**
     * No tint is given, so the icon uses Material's default tint from the current content color.
     */
    internal val helpIcon: @Composable RowScope.() -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_question_mark_24dp),
            contentDescription = "Question mark",
        )
    }
}
