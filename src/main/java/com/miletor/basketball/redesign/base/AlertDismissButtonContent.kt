/*
 * Renders an alert's dismiss button label by passing the stored text through localizedText() and
 * drawing it in the alwaysBlack color.
 */
package com.miletor.basketball.redesign.base

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.miletor.basketball.R
import unnamed.localizedText

internal class AlertDismissButtonContent(private val dismissButtonText: String) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = dismissButtonText.localizedText(),
            color = colorResource(id = R.color.alwaysBlack)
        )
    }
}
