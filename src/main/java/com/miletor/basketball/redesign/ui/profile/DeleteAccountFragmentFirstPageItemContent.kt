package com.miletor.basketball.redesign.ui.profile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.miletor.basketball.R

// Selected options are filled with the text colour; unselected ones are transparent with an outline.
@OptIn(ExperimentalMaterialApi::class)
internal fun DeleteAccountFragmentFirstPageItemContent(
    selected: Boolean,
    dataItem: Option,
    isSelected: SnapshotStateList<Boolean>,
    index: Int,
    onSelected: (List<Option>) -> Unit,
    options: List<Option>
): @Composable() (LazyGridItemScope.() -> Unit) =
    {
        Surface(
            content = { FirstPageOptionContent(selected = selected, dataItem = dataItem) },
            color = if (selected) colorResource(R.color.textColor) else Color.Transparent,
            border = if (!selected) BorderStroke(
                1.dp,
                colorResource(R.color.borderColor)
            ) else null,
            shape = RoundedCornerShape(8.dp),
            onClick = OptionToggleAction(
                dataItem = dataItem,
                selected = selected,
                isSelected = isSelected,
                index = index,
                onSelected = onSelected,
                options = options
            ),
            modifier = Modifier
                .height(105.dp),
            elevation = 0.dp
        )
    }
