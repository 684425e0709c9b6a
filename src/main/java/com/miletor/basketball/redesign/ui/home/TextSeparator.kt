/*
 * Lays out one full-width row in the light black colour: a rule, the label upper-cased with 10dp
 * on each side, and a second rule, with 10dp of space above and below the row.
 */
package com.miletor.basketball.redesign.ui.home

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miletor.basketball.R

/**
 * A labelled rule between two groups of a list: the text sits between two lines that share the
 * remaining width.
 */
@Composable
fun TextSeparator(text: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both dividers take weight 1f, so once the text is measured they split what is left
        // equally; for example, a 300dp row with a 60dp label and 20dp of padding leaves 110dp for
        // each line.
        Divider(modifier = Modifier.weight(1f), color = colorResource(R.color.lightBlack))
        Text(
            text = text.uppercase(),
            modifier = Modifier.padding(horizontal = 10.dp),
            color = colorResource(R.color.lightBlack),
            fontSize = 12.sp,
            fontFamily = FontFamily(Font(R.font.arco_pro_regular))
        )
        Divider(modifier = Modifier.weight(1f), color = colorResource(R.color.lightBlack))
    }
}
