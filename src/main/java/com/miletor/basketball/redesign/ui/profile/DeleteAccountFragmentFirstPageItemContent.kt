package com.miletor.basketball.redesign.ui.profile

import androidx.compose.foundation.layout.o_2
import androidx.compose.runtime.Composable
import androidx.compose.ui.d_2
import b0.q_2
import com.miletor.basketball.R
import d1.m1_2
import l2.g_2
import v1.b_2
import w0.r_2

// Selected options are filled with the text colour; unselected ones are transparent with an outline.
private fun DeleteAccountFragmentFirstPageItemContent(
    selected: Boolean,
    dataItem: Option,
    isSelected: r_2<Boolean>,
    index: Int,
    onSelected: (Int) -> Unit,
    options: List<Option>
): @Composable() (q_2.() -> Unit) =
    {
        k0.r_2.b(
            content = { DeleteAccountFragmentFirstPageItemLabel(selected = selected, dataItem = dataItem) },
            color = if (selected) b_2.a(R.color.textColor) else m1_2.b.f(),
            border = if (!selected) v.l_2.a(
                g_2.k(1),
                b_2.a(R.color.borderColor)
            ) else null,
            shape = g0.g_2.c(g_2.k(8)),
            onClick = DeleteAccountFragmentFirstPageItemClick(
                dataItem = dataItem,
                selected = selected,
                isSelected = isSelected,
                index = index,
                onSelected = onSelected,
                options = options
            ),
            modifier = o_2
                .i(d_2.a_5, g_2.k(105)),
            elevation = g_2.k(0)
        )
    }
