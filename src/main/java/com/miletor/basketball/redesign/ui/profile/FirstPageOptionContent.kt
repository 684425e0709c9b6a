/*
 * Draws one selectable option as a small circular indicator stacked above its label, in a column
 * padded by 15 dp on every side.
 */
package com.miletor.basketball.redesign.ui.profile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miletor.basketball.R

@Composable
fun FirstPageOptionContent(selected: Boolean, dataItem: Option) {

    Column(
        modifier = Modifier.padding(15.dp),
        verticalArrangement = Arrangement.Top
    ) {
        // When selected, the 15 dp circle is filled orange with no border. When unselected, it is
        // transparent with a 2 dp orange ring. Zero elevation keeps it flat with no shadow.
        Surface(
            modifier = Modifier.size(15.dp),
            shape = CircleShape,
            color = if (selected) colorResource(
                R.color.orange
            ) else Color.Transparent,
            content = ComposableSingletonsDeleteAccountFragmentKt.emptyContent,
            border = if (!selected) BorderStroke(2.dp, colorResource(R.color.orange)) else null,
            elevation = 0.dp,
        )

        // The label colour switches between the backgroundColor and textColor resources depending
        // on selection, and the text is the option's name as given.
        Text(
            text = dataItem.name,
            color = if (selected) colorResource(
                R.color.backgroundColor
            ) else colorResource(
                R.color.textColor
            ),
            fontSize = 14.sp,
            fontFamily = FontFamily(Font(R.font.arco_pro_regular))
        )
    }
}
