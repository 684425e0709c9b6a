/*
 * Draws a full-width top bar, 75 dp tall, with a logo drawable at the start and a tappable
 * skip-for-now label at the end. The caller supplies the action run on tap, and the bar keeps no
 * state of its own.
 */
package com.miletor.basketball.redesign.ui.shooter_profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miletor.basketball.R

@Composable
fun SkipForNowToolbar(onClick: () -> Unit) {
	// SpaceBetween pushes the logo to the left edge and the label to the right. Only start padding
	// is set here, and the right side gets its spacing from the label's own 15 dp padding.
	Row(
		modifier = Modifier
			.fillMaxWidth()
			.height(75.dp)
			.padding(start = 15.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically
	) {
		Image(
			modifier = Modifier
				.height(19.dp)
				.width(75.dp)
				,painter = painterResource(id = R.drawable.ic_siq),
			contentDescription = "siq"
		)
		// clickable comes before padding, so the 15 dp padding lies inside the touch target and
		// the tappable area is larger than the text itself.
		Text(text = stringResource(R.string.skip_for_now), modifier = Modifier
			.clickable { onClick() }
			.padding(15.dp), color = colorResource(R.color.textColor), fontSize = 14.sp, fontFamily = FontFamily(Font(R.font.arco_pro_semi_bold)))
	}
}
