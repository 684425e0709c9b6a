/*
 * Provides the content of the welcome screen's buttons as composable lambdas with a RowScope
 * receiver, the receiver Material buttons give their content slot. The Google and email sign-in
 * contents each lay out an icon, a 15 dp gap and a 20 sp label in backgroundColor. The remaining
 * three supply plain text labels.
 */
package com.miletor.basketball

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.Icon
import androidx.compose.material.Text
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

object WelcomeFragmentComposables {
    /**
     * The Image is not tinted, so the Google drawable keeps its own colors. fillMaxWidth with the
     * Row's default Start arrangement keeps the icon and label at the start of the full-width row.
     */
    internal val googleButtonContent: @Composable RowScope.() -> Unit = {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Image(painter = painterResource(R.drawable.ic_google_new), contentDescription = stringResource(R.string.login_google_login)); Spacer(Modifier.width(15.dp)); Text(text = stringResource(R.string.login_google_login), modifier = Modifier.wrapContentWidth(), color = colorResource(R.color.backgroundColor), fontSize = 20.sp, fontFamily = FontFamily(Font(R.font.arco_pro_medium)), letterSpacing = 0.sp) }
    }
    /**
     * Unlike the Google image, this Icon is forced to 24 dp and tinted backgroundColor to match
     * its label.
     */
    internal val emailButtonContent: @Composable RowScope.() -> Unit = {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Icon(painter = painterResource(R.drawable.ic_envelope), contentDescription = stringResource(R.string.email_login), modifier = Modifier.size(24.dp), tint = colorResource(R.color.backgroundColor)); Spacer(Modifier.width(15.dp)); Text(text = stringResource(R.string.email_login), modifier = Modifier.wrapContentWidth(), color = colorResource(R.color.backgroundColor), fontSize = 20.sp, fontFamily = FontFamily(Font(R.font.arco_pro_medium)), letterSpacing = 0.sp) }
    }
    internal val termsOfUseLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.terms_of_use), color = colorResource(R.color.textColor), fontSize = 14.sp, fontFamily = FontFamily(Font(R.font.arco_pro_bold)))
    }
    internal val privacyPolicyLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.privacy_policy), color = colorResource(R.color.textColor), fontSize = 14.sp, fontFamily = FontFamily(Font(R.font.arco_pro_bold)))
    }
    /**
     * Only the color is set, so size and font come from the text style the enclosing button
     * provides.
     */
    internal val okButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.login_ok), color = colorResource(R.color.alwaysBlack))
    }
}
