/*
 * Renders full-width error states inside a column. A generic view draws an optional tinted icon, a
 * localized title and description, and an optional orange retry button. Thin wrappers fill that
 * view with fixed keys for the offline, location-permission and location-disabled cases. The
 * exception-taking entry point picks the wrapper: it checks the network first, then the two
 * location exception types, and otherwise shows the exception's own message. The permission view
 * also restarts location updates on resume once checkPermission returns true.
 */
package com.miletor.basketball.redesign.ui.components

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.LocationNotAllowedException
import com.miletor.basketball.redesign.base.LocationNotEnabledException
import com.miletor.basketball.redesign.utils.AppHelper
import com.miletor.basketball.redesign.utils.AppHelper.OnChanged
import com.miletor.basketball.redesign.utils.isNetworkAvailable
import com.miletor.basketball.redesign.utils.localize
import com.miletor.basketball.redesign.utils.openAppSettings
import com.miletor.shared.services.AndroidLocationService_

/**
 * Shows the exception's localized message under a fixed title with the alert icon, and no retry
 * button. A null message becomes an empty description, which still goes through localize.
 */
@Composable
fun ColumnScope.DefaultExceptionView(e: Exception) {
    ExceptionView(
        title = "Something went wrong",
        description = e.localizedMessage ?: "",
        painter = painterResource(id = R.drawable.ic_alert),
    )
}

/**
 * Title, description and onRetryText all pass through localize, so callers may pass keys or plain
 * text. weight(1f) makes the column take the space left in the enclosing column.
 */
@Composable
fun ColumnScope.ExceptionView(
    title: String,
    description: String,
    painter: Painter? = null,
    onRetry: (() -> Unit)? = null,
    onRetryText: String = "retry"
)
{
    // Retry button is at least half as wide as the laid-out column
    val minWidth = remember { mutableStateOf(0.dp) }
    // Needed to turn the measured pixel width into dp for the button's minimum width.
    val density = LocalDensity.current

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(15.dp)
            .weight(1f)
            .onGloballyPositioned {
                // The reported width is the content width inside the 15 dp padding. For example,
                // 1080 px at density 3 gives 540 px, which is 180 dp. Writing the state recomposes
                // the button with the new minimum. Until the first layout pass the minimum is
                // 0.dp.
                minWidth.value = with(density) { (it.size.width * 0.5f).toDp() }
            },
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // spacedBy(20.dp) adds its gap after this spacer as well, so the first visible item sits
        // 60 dp below the top.
        Spacer(modifier = Modifier.height(40.dp))
        // The tint forces the icon to the text color whatever colors the drawable has.
        painter?.let {
            Image(
                painter = it,
                contentDescription = null,
                modifier = Modifier.size(60.dp),
                colorFilter = ColorFilter.tint(colorResource(id = R.color.textColor))
            )
        }
        Text(
            text = localize(title),
            color = colorResource(id = R.color.textColor),
            fontSize = 14.sp,
            fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
            textAlign = TextAlign.Center,
        )
        Text(
            text = localize(description),
            color = colorResource(id = R.color.textColor),
            fontSize = 14.sp,
            fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
            textAlign = TextAlign.Center,
        )
        onRetry?.let {
            // The button is at least 60 dp tall, and its width follows minWidth.
            TextButton(
                modifier = Modifier.defaultMinSize(minWidth = minWidth.value, minHeight = 60.dp),
                onClick = it,
                shape = RoundedCornerShape(4.dp),
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = colorResource(id = R.color.orange),
                    contentColor = Color.White
                )
            ) {
                // Uppercasing happens after localize, so the lookup sees the key in its original
                // case.
                Text(
                    text = localize(onRetryText).uppercase(),
                    color = Color.White,
                    fontSize = 12.sp,
                    fontFamily = FontFamily(Font(R.font.arco_pro_bold)),
                )
            }
        }
    }
}

@Composable
fun ColumnScope.LocationNotAllowedView() {
    val context: Context = LocalContext.current
    // remember keeps one service instance across recompositions instead of fetching it on every
    // pass.
    val locationService: AndroidLocationService_ = remember {
        AndroidLocationService_.getInstance_(context)
    }
    // Only ON_RESUME matters here, such as returning from the permission prompt or app settings.
    // Updates start only when checkPermission returns true.
    LocalLifecycleOwner.current.lifecycle.OnChanged {
       if(it == Lifecycle.Event.ON_RESUME && locationService.checkPermission()){
           locationService.startLocationUpdates()
       }
    }

    ExceptionView(
        title = "exception_location_not_permitted_title",
        description = "exception_location_not_permitted_description",
        painter = painterResource(id = R.drawable.ic_court),
        onRetry = {
            if (!locationService.requestPermission()) {
                openAppSettings(context)
            }
        },
        onRetryText = "grant_permission"
    )
}


@Composable
fun ColumnScope.LocationNotEnabledView() {
    val context: Context = LocalContext.current
    // The retry action launches the system location-source settings through the composition's
    // context.
    ExceptionView(
        title = "exception_location_not_enabled_title",
        description = "exception_location_not_enabled_description",
        painter = painterResource(id = R.drawable.ic_court),
        onRetry = { context.startActivity(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)) },
        onRetryText = "open_settings"
    )
}

@Composable
fun ColumnScope.OfflineView(onRetry: (() -> Unit)? = null) {
    // onRetry is forwarded unchanged, so leaving it null hides the retry button.
    ExceptionView(
        title = "error_no_internet_title",
        description = "error_no_internet_description",
        painter = painterResource(id = R.drawable.ic_wifi_disconnected),
        onRetry = onRetry
    )
}

@Composable
fun ColumnScope.ExceptionView(e: Exception, onRetry: (() -> Unit)? = null)
{
    // Any exception, location ones included, is shown as the offline view whenever
    // isNetworkAvailable returns false.
    if (!isNetworkAvailable()) {
        OfflineView(onRetry = onRetry)
    } else if (e is LocationNotAllowedException) {
        LocationNotAllowedView()
    } else if (e is LocationNotEnabledException) {
        LocationNotEnabledView()
    } else {
        DefaultExceptionView(e = e)
    }
}
