package com.miletor.basketball

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Login form content. The button label capitalizes only its first character, using the default
 * locale, so a label that already starts with a capital is shown unchanged. (Named apart from the
 * ComposableSingletons class the Compose compiler generates for LoginFragment.kt.)
 */
object LoginFragmentComposables {
    /**
     * The email and password placeholders share the same size, font and color, so the two fields
     * look alike.
     */
    internal val emailPlaceholder: @Composable () -> Unit = {
        Text(text = "example@email.com", color = colorResource(R.color.lightBlack), fontSize = 16.sp, fontFamily = FontFamily(Font(R.font.arco_pro_regular)))
    }
    internal val passwordPlaceholder: @Composable () -> Unit = {
        Text(text = "Password", color = colorResource(R.color.lightBlack), fontSize = 16.sp, fontFamily = FontFamily(Font(R.font.arco_pro_regular)))
    }

    // Button label with its first letter capitalized.
    internal val loginButtonLabel: @Composable RowScope.() -> Unit = {
        val text = stringResource(R.string.login_login).replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }; Text(text = text, modifier = Modifier.wrapContentWidth(), color = colorResource(R.color.backgroundColor), fontSize = 20.sp, fontFamily = FontFamily(Font(R.font.arco_pro_medium)), letterSpacing = 0.sp)
    }
}
