package com.miletor.basketball.redesign.ui.home

import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miletor.basketball.R

/**
 * Title over a section of a list, such as the completed and upcoming steps of a session. The text
 * is shown as given; callers pass it upper-case.
 */
@Composable
fun SubHeader(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(top = 5.dp),
        color = colorResource(R.color.lightBlack),
        fontSize = 14.sp,
        fontFamily = FontFamily(Font(R.font.arco_pro_regular))
    )
}
