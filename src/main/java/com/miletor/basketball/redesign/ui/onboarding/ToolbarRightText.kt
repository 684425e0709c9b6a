/*
 * Draws a full-width, 75dp-high toolbar row with a fixed logo image at the start followed by a
 * text label, where only the label reacts to taps by calling onClick.
 */
package com.miletor.basketball.redesign.ui.onboarding

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miletor.basketball.R

@Composable
fun ToolbarRightText(
    text: String, onClick: () -> Unit
) {
    // A new semi-bold FontFamily is built from the bundled font resource on every composition of
    // this function.
    val myFontFamily = FontFamily(
        Font(
            R.font.arco_pro_semi_bold
        )
    )
    Row(modifier = Modifier
        .fillMaxWidth()
        .height(75.dp)
        .padding(start = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {

        Image(painter = painterResource(id = R.drawable.ic_siq),
            contentDescription = "siq",
            modifier = Modifier.height(19.dp).width(75.dp)

        )
        // Because clickable comes before padding in the modifier chain, the 15dp padding lies
        // inside the touch area, so the tap target is larger than the text itself.
        Text(
            text = text,
            modifier = Modifier
                .clickable(onClick = onClick)
                .padding(15.dp),
            color = colorResource(R.color.textColor),
            fontSize = 14.sp,
            fontFamily = myFontFamily
        )
    }
}
