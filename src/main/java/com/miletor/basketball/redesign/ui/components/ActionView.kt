/*
 * Provides two reusable banner cards and a set of status banners built on them, each reading
 * view-model state, remote config or device settings to decide whether it appears and what it
 * says. ActionViewLarge measures its own height and passes it to a trailing slot, so images, rings
 * and progress bars can match the card. ActionViewSmall returns before drawing anything when its
 * isVisible flag is false, so callers can place every small banner unconditionally and let state
 * decide. LiveData is read through observeAsState and flows through collectAsState, so each banner
 * recomposes when its source emits. Both card kinds add a 15 dp spacer after themselves, so
 * stacked banners need no extra gaps.
 */
package com.miletor.basketball.redesign.ui.components

import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.CustomSmallCircleProgressBar
import com.miletor.basketball.redesign.base.DescriptionText
import com.miletor.basketball.redesign.models.Announcement
import com.miletor.basketball.redesign.base.FingerprintProgressBar
import com.miletor.basketball.redesign.base.TitleText
import com.miletor.basketball.redesign.viewmodels.BluetoothViewModel
import com.miletor.basketball.redesign.viewmodels.home.AnnouncementsViewModel
import com.miletor.basketball.redesign.viewmodels.home.ShootViewModel
import com.miletor.basketball.redesign.viewmodels.home.WeeklyChallengeViewModel
import com.miletor.basketball.redesign.viewmodels.profile.ContactCustomerSupportViewModel
import com.miletor.basketball.redesign.viewmodels.shooter_profile.ShooterProfileViewModel
import com.miletor.shared.modules.SessionProgressModule.SessionInfo
import unnamed.UnitSystem
import unnamed.capitalizeWords
import unnamed.formatHeight
import unnamed.getLocalizedString
import unnamed.getMeasurementSystem
import unnamed.joinWithAnd
import unnamed.openAppSettings
import unnamed.openUrl
import unnamed.openUrlOrToast
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Splits the card into a text column taking two thirds of the width and a trailing box taking one
 * third; trailingContent receives the last measured card height. A null onClick passes a no-op
 * handler and disables the card, so the same composable serves both static and tappable banners.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun ActionViewLarge(@DrawableRes drawable: Int = 0, title: String, description: String, foregroundColor: Color, backgroundColor: Color, borderColor: Color? = null, trailingContent: @Composable (Dp) -> Unit, onClick: (() -> Unit)? = null) {
    // Needed to turn the pixel size reported by onGloballyPositioned into Dp.
    val density = LocalDensity.current
    // Starts at 120 dp before the first layout pass; after that it holds the measured height, and
    // writing it triggers a recomposition that hands the real value to trailingContent.
    var height by remember {
        mutableStateOf(120.dp)
    }

    // The measured card height is handed to the trailing content so it can fill it
    val container = Modifier
        .fillMaxWidth()
        .defaultMinSize(minHeight = height)
        .onGloballyPositioned {
            // Because this value also feeds defaultMinSize, the card can grow but not shrink below
            // an earlier measurement while this state is kept; e.g. 450 px at density 3 stores 150
            // dp, which becomes the new minimum.
            height = with(density) { it.size.height.toDp() }
        }

    // A null borderColor draws the card without an outline.
    val border = if (borderColor != null) { BorderStroke(1.dp, borderColor) } else null

    Card(
        onClick = onClick ?: {},
        modifier = container,
        enabled = onClick != null,
        shape = RoundedCornerShape(6.dp),
        backgroundColor = backgroundColor,
        border = border,
        elevation = 0.dp,
    ) {
        Row {
            // fillMaxHeight lets the background cover the full row even when the trailing content
            // is taller than the text.
            Column(
                modifier = Modifier.weight(2f).background(backgroundColor).padding(15.dp).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically,horizontalArrangement = Arrangement.spacedBy(7.5.dp)) {
                    // Zero is the default and means no icon; announcements pass 0 to get a
                    // text-only header.
                    if (drawable != 0) {
                        Image(
                            painterResource(drawable), "drawable",
                            modifier = Modifier.size(30.dp),
                            colorFilter = ColorFilter.tint(foregroundColor)
                        )
                    }
                    Text(title, Modifier.fillMaxWidth(), color = foregroundColor, fontFamily = FontFamily(Font(R.font.arco_pro_medium)), fontSize = 14.sp)
                }
                Text(description, Modifier.fillMaxWidth(), color = foregroundColor, fontFamily = FontFamily(Font(R.font.arco_pro_regular)), fontSize = 14.sp)
            }
            // CenterEnd pins trailing content to the right edge when it is narrower than its third
            // of the row.
            Box(modifier = Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.CenterEnd) {
                trailingContent(height)
            }
        }
    }
    // Drawn outside the card, so it spaces this banner from whatever follows.
    Spacer(modifier = Modifier.height(15.dp))
}

/**
 * Draws a card with a 45 dp circular badge holding a tinted 21 dp icon, then a title and
 * description. Callers pass both raw keys such as "shot_ignored_title" and text already resolved
 * through stringResource; both go through getLocalizedString here. Color arguments are resource
 * ids resolved inside, and a null onClick disables the card.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun ActionViewSmall(@DrawableRes drawable: Int, @ColorRes foregroundColorId: Int = R.color.alwaysWhite, @ColorRes backgroundColorId: Int, title: String, desc: String, isVisible: Boolean = true, onClick: (() -> Unit)? = null) {
    // Returning here also skips the trailing spacer, so hidden banners leave no gap behind.
    if (!isVisible) return
    val background = colorResource(backgroundColorId)
    Card(
        onClick = onClick ?: {},
        modifier = Modifier
            .fillMaxWidth()
            .widthIn(min = 90.dp),
        enabled = onClick != null,
        shape = RoundedCornerShape(6.dp),
        backgroundColor = background,
        elevation = 0.dp,
    ) {
        Row(
            modifier = Modifier.padding(15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The Box stacks the circle and icon so the icon sits centered inside the circle; the
            // 15 dp end padding separates the badge from the text.
            Box(modifier = Modifier.padding(0.dp, 0.dp, 15.dp, 0.dp), contentAlignment = Alignment.Center) {
                Card(
                    modifier = Modifier.height(45.dp).width(45.dp),
                    shape = CircleShape,
                    backgroundColor = colorResource(R.color.backgroundColor),
                    elevation = 0.dp,
                    content = ActionViewComposables.emptyContent)
                Image(
                    painterResource(drawable), "location",
                    modifier = Modifier.size(21.dp),
                    alignment = Alignment.Center,
                    colorFilter = ColorFilter.tint(colorResource(R.color.textColor))
                )
            }
            Column(modifier = Modifier.fillMaxWidth().wrapContentHeight(), verticalArrangement = Arrangement.Center) {
                // Title and description share foregroundColorId, so a yellow banner can switch
                // both to black by overriding that one argument.
                Text(title.getLocalizedString(), color = colorResource(foregroundColorId), fontSize = 14.sp, fontFamily = FontFamily(Font(R.font.arco_pro_bold)), lineHeight = 24.sp)
                Spacer(modifier = Modifier.height(4.dp))
                Text(desc.getLocalizedString(), color = colorResource(foregroundColorId), fontSize = 12.sp, fontFamily = FontFamily(Font(R.font.arco_pro_regular)), lineHeight = 12.sp)
            }
        }
    }
    Spacer(modifier = Modifier.height(15.dp))
}

/**
 * Shows progress toward the shot count a shooter profile needs, switching to a check icon and a
 * completed message once the count is reached.
 */
@Composable
fun CompleteFingerprint(viewModel: ShooterProfileViewModel, onClick: () -> Unit) {
    // Reads 0 until the LiveData emits, so the banner starts in the unfinished state.
    val sidShots by viewModel.sidSessionAttempts.observeAsState(0)
    var isFullSession by remember { mutableStateOf(false) }

    // Recomputed on every recomposition from sidShots by exact equality; e.g. with a required
    // count of 20, 19 shots shows the progress bar and 20 shows the check.
    isFullSession = sidShots == viewModel.fingerprintShotsRequired

    val description = stringResource(
        if (isFullSession) R.string.shooter_profile_completed else R.string.shooter_profile_shots_left
    )

    // The onClick argument below is kept only while sidShots is below the required count; once it
    // reaches it the handler becomes null and ActionViewLarge disables the card.
    ActionViewLarge(
        R.drawable.ic_fingerprint,
        "Shooter Profile",
        description = description,
        foregroundColor = colorResource(R.color.alwaysWhite),
        backgroundColor = colorResource(R.color.orange),
        trailingContent = {
            Box(
                modifier = Modifier.fillMaxSize()
                    .background(colorResource(R.color.orangeDark)).padding(15.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The trailing box fills the measured card height in a darker orange, so both
                // branches sit on the same background.
                if (isFullSession) {
                    Image(
                        painterResource(R.drawable.ic_check_circle_phosphor),
                        "fingerprint",
                        modifier = Modifier.size(90.dp),
                        colorFilter = ColorFilter.tint(colorResource(R.color.alwaysWhite))
                    )
                } else {
                    FingerprintProgressBar(viewModel, R.color.alwaysWhite)
                }
            }
        },
        onClick = if (sidShots < viewModel.fingerprintShotsRequired) onClick else null
    )
}

/**
 * Visible only when supported is false; the empty onClick keeps the card enabled but a tap does
 * nothing.
 */
@Composable
fun EnableUnsupportedActionView(
    supported: Boolean
) = ActionViewSmall(
    drawable = R.drawable.ic_alert,
    backgroundColorId = R.color.red,
    title = stringResource(R.string.unsupported_action_view),
    desc = stringResource(R.string.unsupported_action_view_explanation),
    isVisible = !supported,
    onClick = {}
)

/**
 * Lists the features that caused a shot to be ignored, one line per feature, and hides itself when
 * the map is empty.
 */
@Composable
fun ShotIgnoredActionView(
    viewModel: ShootViewModel
) {
    // The map comes straight from a StateFlow, so the banner updates as soon as the view model
    // replaces it.
    val features by viewModel.ignoredShotFeatures.collectAsState()
    val isVisible = features.isNotEmpty()
    ActionViewSmall(
        drawable = R.drawable.ic_ball,
        backgroundColorId = R.color.orange,
        title = "shot_ignored_title",
        desc = features.desc(),
        isVisible = isVisible
    )
}

/**
 * Builds one line per map entry in the map's iteration order, then trims. Only "distance" and
 * "shotType" produce text; values are parsed with toFloat, which throws NumberFormatException on a
 * non-numeric string. Example: distance "4.5" and shotType "2.0" under a metric locale give "Shoot
 * from" plus the formatted 4.5 and " m", a newline, then the localized text for
 * shot_ignored_shotType_2_description.
 */
private fun Map<String, String>.desc(): String {
    val locale = Locale.getDefault()
    val measurementSystem = locale.getMeasurementSystem()
    // Imperial locales get an empty suffix; every other system gets " m".
    val additionalLabel = if (measurementSystem == UnitSystem.IMPERIAL) "" else " m"
    var result = ""
    forEach { (key, value) ->
        if (key == "distance") {
            result += "Shoot from ${value.toFloat().formatHeight()}$additionalLabel"
        } else if (key == "shotType") {
            // roundToInt turns "2.0" or "1.6" into 2, so the key matches a whole-number suffix.
            result += "shot_ignored_shotType_${value.toFloat().roundToInt()}_description".getLocalizedString()
        }
        // Added after every entry, including unrecognised keys, so such keys leave blank lines
        // between others; trim only removes whitespace at the two ends.
        result += "\n"
    }
    return result.trim()
}

/**
 * Warns about balls marked as unwanted disconnections, or about having no connected ball at all,
 * and picks singular or plural wording by how many are disconnected.
 */
@Composable
fun BallDisconnectedActionView(viewModel: ShootViewModel) {
    // orEmpty also covers a LiveData whose value is null.
    val disconnectedIgnoredBallsList = viewModel.unwantedDisconnectedBalls.observeAsState(emptyList()).value.orEmpty()
    val connectedBallsList = viewModel.connectedBalls.observeAsState(emptyList()).value.orEmpty()
    // More than one ball switches both title and description to the plural strings.
    val multipleDisconnections = disconnectedIgnoredBallsList.size > 1
    val titleId = if (multipleDisconnections) { R.string.multiple_balls_disconnected } else { R.string.single_ball_disconnected }
    val descriptionId = if (multipleDisconnections) { R.string.reconnect_multiple_balls } else { R.string.reconnect_single_ball }
    // Also shows when the disconnected list is empty but no ball is connected; then the singular
    // strings are used with an empty identifier part.
    val isVisible = disconnectedIgnoredBallsList.isNotEmpty() || connectedBallsList.isEmpty()
    // The leading space lets the identifiers drop straight after the title text; with balls A and
    // B the argument is a space followed by joinWithAnd applied to both identifiers.
    val identifiers = if (disconnectedIgnoredBallsList.isNotEmpty()) { " ${disconnectedIgnoredBallsList.map { it.identifier }.joinWithAnd()}" } else { "" }
    ActionViewSmall(
        drawable = R.drawable.ic_ball,
        backgroundColorId = R.color.red,
        title = stringResource(titleId, identifiers),
        desc = stringResource(descriptionId),
        isVisible = isVisible
    )
}

/**
 * Tells the user no more balls can be connected once the session's ball limit is reached while
 * other balls are still nearby.
 */
@Composable
fun MaxBallsConnectedActionView(viewModel: ShootViewModel) {
    val connectedBallsList by viewModel.connectedBalls.observeAsState(emptyList())
    val nearbyBallsList by viewModel.nearbyBalls.observeAsState(emptyList())
    // A positive ballCount becomes the limit; null, zero or a negative value maps to
    // Int.MAX_VALUE, which a list size cannot reach, so the banner stays hidden. E.g. ballCount 2
    // gives a limit of 2.
    val maxBallCount = if ((viewModel.gameModule.ballCount?.toInt() ?: 0) > 0) { viewModel.gameModule.ballCount?.toInt() ?: 0 } else { Int.MAX_VALUE }
    val title = "actionview_cant_connect_more_balls".getLocalizedString()
    // A limit of exactly 1 picks the singular key; any other limit uses the plural key with the
    // count as a second argument.
    val description = if (maxBallCount == 1) {
        // When the game module has no abbreviation, the literal "This session" fills the message.
        val abbreviation = viewModel.gameModule.abbr?.getLocalizedString() ?: "This session"
        "actionview_max_balls_connected_singular".getLocalizedString(abbreviation)
    } else {
        val abbreviation = viewModel.gameModule.abbr?.getLocalizedString() ?: "This session"
        "actionview_max_balls_connected_plural".getLocalizedString(abbreviation, maxBallCount)
    }
    // With a limit of 2, two connected balls and at least one nearby ball show the banner; with no
    // nearby balls it stays hidden.
    val isVisible = connectedBallsList.size >= maxBallCount && nearbyBallsList.isNotEmpty()
    ActionViewSmall(
        drawable = R.drawable.ic_ball,
        backgroundColorId = R.color.red,
        title = title,
        desc = description,
        isVisible = isVisible
    )
}

/**
 * Prompts the user to turn Bluetooth on and opens the system Bluetooth settings on tap.
 */
@Composable
fun EnableBluetoothActionView(
    viewModel: BluetoothViewModel
) {
    // Starts from true, so the banner stays hidden until the flow reports Bluetooth as off.
    val bluetoothStatus by viewModel.bluetoothConnectionState.collectAsState(true)
    val isVisible = !bluetoothStatus

    val context = LocalContext.current
    ActionViewSmall(
        drawable = R.drawable.ic_bluetooth,
        backgroundColorId = R.color.blue,
        title = stringResource(R.string.bluetooth_turned_off),
        desc = stringResource(R.string.please_enable_bluetooth_in_settings),
        isVisible = isVisible
    ) {
        // Launched from the composition's context, which is where the settings screen is started
        // from.
        context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
    }
}

/**
 * Prompts for the missing Bluetooth permission and opens this app's settings page on tap.
 */
@Composable
fun EnableBluetoothPermissionActionView(
    viewModel: BluetoothViewModel
) {
    // Starts from true, so the banner stays hidden until the flow reports the permission as
    // missing.
    val bluetoothPermission by viewModel.bluetoothPermission.collectAsState(true)
    val isVisible = !bluetoothPermission
    val context = LocalContext.current
    // Android 12 (S) and later group Bluetooth scanning under the Nearby Devices permission;
    // earlier versions tie it to Location, so the message names the one the user must grant.
    val nearbyDevicesPermissionName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { "Nearby Devices" } else { "Location" }
    ActionViewSmall(
        drawable = R.drawable.ic_bluetooth,
        backgroundColorId = R.color.blue,
        title = stringResource(R.string.bluetooth_not_allowed),
        desc = stringResource(R.string.please_enable_bluetooth_in_app_settings, nearbyDevicesPermissionName),
        isVisible = isVisible
    ) {
        context.openAppSettings()
    }
}

/**
 * Shows coaching text for the last shot, built from a type, a direction and a value held in three
 * separate flows.
 */
@Composable
fun ShotFeedbackActionView(viewModel: ShootViewModel) {
    val feedbackType by viewModel.feedbackType.collectAsState()
    val feedbackDirection by viewModel.feedbackDirection.collectAsState()
    val feedbackValue by viewModel.feedbackValue.collectAsState()

    // The key is built from the type, e.g. shot_feedback_<type>_desc, and formatted with the
    // direction and the value.
    val description = if (feedbackType != null) {
        if (feedbackDirection != null && feedbackValue != null) {
            "shot_feedback_${feedbackType}_desc".getLocalizedString(feedbackDirection, feedbackValue ?: 0)
        } else {
            ""
        }
    } else {
        ""
    }
    // All three values must be non-null; otherwise the description is empty and the banner is
    // hidden.
    val shouldShow = feedbackType != null && feedbackDirection != null && feedbackValue != null
    ActionViewSmall(
        drawable = R.drawable.ic_ball,
        backgroundColorId = R.color.accentGreen,
        title = "Shot feedback",
        desc = description ?: "",
        isVisible = shouldShow,
    )
}

/**
 * Same layout and text builder as the ignored-shot banner, but in yellow with black text for
 * warnings rather than rejections.
 */
@Composable
fun ShotWarningActionView(viewModel: ShootViewModel) {
    val features by viewModel.warningShotFeatures.collectAsState()
    val isVisible = features.isNotEmpty()
    ActionViewSmall(
        drawable = R.drawable.ic_ball,
        foregroundColorId = R.color.alwaysBlack,
        backgroundColorId = R.color.yellow,
        title = "shot_warning_title",
        desc = features.desc(),
        isVisible = isVisible
    )
}

/**
 * Offers a link to customer support, shown only while the view model reports a failed self-test.
 */
@Composable
fun ContactCustomerSupportActionView() {
    val context = LocalContext.current
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so
    // recompositions reuse the same model.
    val contactCustomerSupportViewModel: ContactCustomerSupportViewModel = viewModel()
    val selfTestFailed by contactCustomerSupportViewModel.isSelfTestFailed.collectAsState()
    ActionViewSmall(
        drawable = R.drawable.phone_call_thin,
        backgroundColorId = R.color.blue,
        title = "contact_customer_support",
        desc = "contact_customer_support_description",
        isVisible = selfTestFailed
    ) {
        // openUrl receives the support page address when the card is tapped.
        context.openUrl("https://support.example/pages/contact")
    }
}

/**
 * Suggests an update when remote config says the installed version is out of date.
 */
@Composable
fun UpdateAppActionView() {
    // Read once per composition and not observed, so a later config fetch shows up only on the
    // next recomposition; a missing key returns false, which shows the banner.
    val appUpdated = FirebaseRemoteConfig.getInstance().getBoolean("app_version_up_to_date")
    val isVisible = !appUpdated
    val context = LocalContext.current
    // A blank or missing config value falls back to the store listing below.
    val updateUrl: String? = FirebaseRemoteConfig.getInstance().getString("app_update_url").takeIf { it.isNotBlank() }
    val url = updateUrl ?: "https://play.google.com/store/apps/details?id=com.miletor.basketball"
    ActionViewSmall(
        drawable = R.drawable.ic_google_play,
        backgroundColorId = R.color.blue,
        title = stringResource(R.string.new_version_of_the_app),
        desc = stringResource(R.string.update_to_the_latest),
        isVisible = isVisible
    ) {
        // openUrlOrToast receives whichever URL was chosen above.
        context.openUrlOrToast(url)
    }
}

/**
 * Emits one block per announcement into the caller's Column. Announcements marked fullScreen
 * become square image tiles with the title and body overlaid; all others use ActionViewLarge with
 * an image, a video preview or nothing in the trailing slot. Tapping either form is forwarded to
 * the view model together with the context and URI handler.
 */
@Composable
fun ColumnScope.AnnouncementsActionView() {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current

    val model: AnnouncementsViewModel = viewModel()
    val items by model.items.collectAsState(emptyList<Announcement>())
    // Remembered so every announcement image shares one options object across recompositions.
    val imageOptions = remember { ImageOptions(contentScale = ContentScale.Crop) }

    items.forEach { announcement ->
        val body by announcement.description().collectAsState("")
        // Compared with true so a null fullScreen uses the card form.
        if (announcement.fullScreen == true) {
            // aspectRatio(1f) makes the tile as tall as it is wide, and clip rounds the image
            // corners before the click area is applied.
            BackgroundImage(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(6.dp))
                    .aspectRatio(1f)
                    .clickable { model.onClick(context, uriHandler, announcement) },
                announcement.image,
                ContentScale.Crop,
            ) {
                Column(
                    modifier = Modifier.fillMaxSize().padding(15.dp),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.Start
                ) {
                    TitleText(text = announcement.title, textColorId = R.color.alwaysWhite)
                    // Skipped when the flow emits null, leaving only the title over the image.
                    body?.let {
                        DescriptionText(text = it, textColorId = R.color.alwaysWhite)
                    }
                }
            }
            Spacer(modifier = Modifier.height(15.dp))
        } else {
            val title = announcement.title
            val description = body ?: ""
            // Bordered announcements get a white card, normal text color and an outline; the rest
            // get a blue card, white text and no border.
            val foregroundColor = colorResource(if (announcement.showBorders) { R.color.textColor } else { R.color.alwaysWhite })
            val backgroundColor = if (announcement.showBorders) { Color.White } else { colorResource(R.color.blue) }
            val borderColor = if (announcement.showBorders) { colorResource(R.color.borderColor) } else { null }
            ActionViewLarge(
                drawable = 0,
                title = title,
                description = description,
                foregroundColor = foregroundColor,
                backgroundColor = backgroundColor,
                borderColor = borderColor,
                trailingContent = {
                    val image = announcement.image
                    if (image != null) {
                        // Height comes from the card's measured height, so the image matches the
                        // text column.
                        GlideImage(
                            imageModel = { image },
                            modifier = Modifier.height(it),
                            imageOptions = imageOptions,
                        )
                    } else {
                        // Only checked when there is no image, so an image always wins over video.
                        val vimeo = announcement.vimeo
                        if (vimeo != null) {
                            Box {
                                VideoPlayerPreview(Modifier.fillMaxWidth().height(it), vimeo)
                            }
                        }
                    }
                },
                onClick = { model.onClick(context, uriHandler, announcement) },
            )
        }
    }
}

/**
 * Shows a weekly challenge with a localized title and description, a progress ring and a target
 * label in the trailing slot.
 */
@Composable
fun WeeklyChallenge(item: SessionInfo, viewModel: WeeklyChallengeViewModel, onClick: () -> Unit) {
    val targets by viewModel.targets.observeAsState(emptyList())
    // Tries a key specific to this session first and falls back to the generic weekly_challenge
    // text, then capitalizes each word.
    val weeklyChallengeTitle = "weekly_challenge_${item.sessionId}_banner_title"
        .getLocalizedString(fallback = "weekly_challenge".getLocalizedString())
        .capitalizeWords()
    // The description falls back to item.label when no session-specific text exists.
    ActionViewLarge(
        drawable = R.drawable.ic_trophy,
        title = weeklyChallengeTitle,
        description = "weekly_challenge_${item.sessionId}_banner_desc".getLocalizedString(fallback = item.label),
        foregroundColor = colorResource(R.color.alwaysWhite),
        backgroundColor = colorResource(R.color.blue),
        trailingContent = {
            Box(
                modifier = Modifier.fillMaxSize().background(colorResource(R.color.blueDark))
                    .padding(horizontal = 15.dp, vertical = (it - 90.dp) / 2),
                contentAlignment = Alignment.Center,
            ) {
                // The enclosing box pads vertically by half of the measured height minus 90 dp, so
                // this 90 dp ring sits centered; a 120 dp card gives 15 dp above and below. The
                // ring shows the first target's ratio, or 0 when there are no targets.
                CustomSmallCircleProgressBar(
                    Modifier.size(90.dp),
                    targets.firstOrNull()?.ratio?.toFloat() ?: 0f,
                    padding = 0.12f,
                    circleColor = colorResource(R.color.alwaysWhite),
                    arcColor = colorResource(R.color.alwaysWhite),
                )
                // The label reads the first week of item, while the ring reads viewModel.targets.
                // "0" is shown when item has no weeks.
                Text(
                    text = (item.weeks.getOrNull(0) as? SessionInfo.WeekProgress)?.targetValue ?: "0",
                    color = colorResource(R.color.alwaysWhite),
                    fontSize = 40.sp,
                    fontFamily = FontFamily(Font(R.font.beni_regular))
                )
            }
        },
        onClick = onClick,
    )
}
