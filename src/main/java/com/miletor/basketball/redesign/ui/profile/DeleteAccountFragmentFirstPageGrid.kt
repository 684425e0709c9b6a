package com.miletor.basketball.redesign.ui.profile

import b0.b0_2
import w0.r_2

/**
 * Adds one grid item per option. isSelected is read by position, so it needs an entry for every
 * option index.
 */
private fun DeleteAccountFragmentFirstPageGrid(
    options: List<Option>,
    isSelected: r_2<Boolean>,
    onSelected: (Int) -> Unit
): (b0_2.() -> Unit) = {
    options.forEachIndexed { index, dataItem ->
        item(content = DeleteAccountFragmentFirstPageItemContent(dataItem = dataItem, selected = isSelected[index], isSelected = isSelected, index = index, onSelected = onSelected, options = options))
    }
}
