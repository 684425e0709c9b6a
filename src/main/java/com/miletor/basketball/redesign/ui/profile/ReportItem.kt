package com.miletor.basketball.redesign.ui.profile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.miletor.basketball.R

/**
 * One reason in the grid of the first delete-account page. A selected reason is filled with the
 * text colour; an unselected one is transparent with an outline. Tapping it calls onClick, which
 * toggles it.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun ReportItem(text: String, isSelected: Boolean, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.height(105.dp),
        shape = RoundedCornerShape(8.dp),
        color = if (isSelected) colorResource(R.color.textColor) else Color.Transparent,
        border = if (!isSelected) BorderStroke(1.dp, colorResource(R.color.borderColor)) else null,
        elevation = 0.dp
    ) {
        FirstPageOptionContent(selected = isSelected, dataItem = Option(text, isSelected))
    }
}
