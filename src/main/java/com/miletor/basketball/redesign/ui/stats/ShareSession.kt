/*
 * Builds the share-session screen, which lists Email, Twitter and Instagram targets and hands a
 * stats bitmap to the chosen app. Each path runs the bitmap through finalBitmap, which stacks a
 * blue logo header above the card. The result is written to a temp PNG in the app's external
 * pictures folder and exposed through the FileProvider authority. Email and Twitter send that file
 * with an ACTION_SEND intent pinned to one package. Instagram opens a dialog that uses either a
 * screen-sized orange fill or a new camera photo as the story background, with the framed card as
 * sticker. The share intents are started from Application.instance.activity, so none of them opens
 * while it is null.
 */
package com.miletor.basketball.redesign.ui.stats

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.toBitmap
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import com.miletor.basketball.Application
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.BackToolbar
import com.miletor.basketball.redesign.base.Dialog
import com.miletor.basketball.redesign.utils.AppHelper
import com.miletor.basketball.sharing.InstagramShareFragment
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import unnamed.getLocalizedString

/**
 * Renders the target list and owns the Instagram dialog and camera state; the bitmap is only
 * passed on to the share helpers. Instagram returns without acting on a null bitmap, while Email
 * and Twitter still send their file with nothing written to it.
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun ShareSession(bitmap: Bitmap? = null) {
    val context = LocalContext.current
    // Rebuilt on every recomposition, so each isAppInstalled check runs again; the names here must
    // match the strings in the click dispatch below.
    val shareSessionList = listOf(
        ShareSessionType(R.drawable.ic_envelope, "Email", AppHelper.isAppInstalled("com.google.android.gm")),
        ShareSessionType(R.drawable.ic_twitter, "Twitter", AppHelper.isAppInstalled("com.twitter.android")),
        ShareSessionType(R.drawable.ic_instagram_logo, "Instagram", AppHelper.isAppInstalled("com.instagram.android")),
    )
    // True while the Instagram dialog is shown; set by the Instagram row and cleared by the dialog
    // callbacks.
    val dialog = remember { mutableStateOf(false) }
    // Both storage read and camera must be granted before the camera intent is launched from the
    // dialog's negative callback.
    val multiplePermissionsState = rememberMultiplePermissionsState(
        listOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
        )
    )

    Column(
        modifier = Modifier
                .fillMaxSize()
                .background(colorResource(id = R.color.backgroundColor))
                .systemBarsPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {


        BackToolbar(title = stringResource(id = R.string.share_session))

        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 15.dp),
            verticalArrangement = Arrangement.spacedBy(15.dp)
        ) {
            // Dispatch keys on the display name, so renaming an entry above without changing the
            // matching branch leaves its row with no action.
            items(shareSessionList) {
                shareSessionItem(item = it, onClick = {
                    when (it.name) {
                        "Email" -> shareWithEmail(bitmap)
                        "Twitter" -> shareOnTwitter(bitmap)
                        "Instagram" -> dialog.value = true
                    }
                })
            }
        }
    }

    // Start Code for Instagram Story Sharing
    val takePictureIntent =
        Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    // Null when external storage is unavailable, in which case createTempFile falls back to the
    // default temp directory.
    val storageDir: File? = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
    // Evaluated on each recomposition, but only the file from the first composition is kept in
    // photoURI below.
    val tempFile = File.createTempFile(System.currentTimeMillis().toString(), ".jpg", storageDir)
    // remember keeps the content URI from the first composition, so the camera output and the
    // later share always refer to that same file.
    val photoURI =
        remember {
            mutableStateOf(
                FileProvider.getUriForFile(
                    context,
                    "com.miletor.basketball.fileprovider",
                    tempFile
                )
            )
        }
    // EXTRA_OUTPUT makes the camera app write the full image into this URI instead of returning a
    // thumbnail.
    takePictureIntent.putExtra(
        MediaStore.EXTRA_OUTPUT,
        photoURI.value
    )
    // Only RESULT_OK continues: the captured photo at photoURI becomes the story background and
    // the stats bitmap becomes the sticker.
    val launcher = rememberLauncherForActivityResult(contract = ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        shareOnInstagramStory(photoURI.value, bitmap)
    }
    if (dialog.value) {

        // Capitalizes only the first character using the default locale, e.g. "take a picture"
        // becomes "Take a picture".
        val title = stringResource(id = R.string.instagram_take_picture).replaceFirstChar {
            if (it.isLowerCase()) it.titlecase(
                Locale.getDefault()
            ) else it.toString()
        }
        val message = stringResource(id = R.string.continue_taking_a_picture)
        val no = stringResource(id = R.string.no)
        // Uppercased with Locale.ROOT so the label doesn't depend on the device's locale rules.
        val yes = stringResource(id = R.string.yes).uppercase(Locale.ROOT)
        // The positive callback shares without a photo: it paints a screen-sized bitmap solid
        // orange, saves it as a PNG and uses its URI as the story background. The negative
        // callback goes to the camera, but first requests any missing permissions. After such a
        // request the user has to choose again, because the request itself does not launch the
        // camera.
        Dialog(title = title, message = message, negativeButton = no, positiveButton = yes, onDismiss = {
            dialog.value = false
        }, onPositiveClicked = {
            val background = Bitmap.createBitmap(
                context.resources.displayMetrics.widthPixels,
                context.resources.displayMetrics.heightPixels,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(background)
            val paint = Paint()
            paint.color = ContextCompat.getColor(context, R.color.orange)
            canvas.drawPaint(paint)
            val tf =
                File.createTempFile("orangebg", ".png", storageDir)
            val f = FileProvider.getUriForFile(
                context,
                "com.miletor.basketball.fileprovider",
                tf
            )
            try {
                // The background is written in full before sharing so Instagram reads a finished
                // file; on an I/O failure the share is skipped and only logged.
                val out = FileOutputStream(tf)
                background.compress(Bitmap.CompressFormat.PNG, 100, out)
                out.close()
                // f is the orange background, passed as the intent data; the stats card becomes
                // the sticker.
                shareOnInstagramStory(f, bitmap)
            } catch (e: FileNotFoundException) {
                Log.d(InstagramShareFragment.TAG, e.toString())
            } catch (e: IOException) {
                Log.d(InstagramShareFragment.TAG, e.toString())
            }
            dialog.value = false
        }, onNegativeClicked = {
            dialog.value = false
            if (multiplePermissionsState.allPermissionsGranted)
                launcher.launch(takePictureIntent)
            else
                multiplePermissionsState.launchMultiplePermissionRequest()
        })
    }
    // End Code for Instagram Story Sharing
}

/**
 * Returns null for a null card. Otherwise the result is as wide as the card and 150 px taller,
 * with a 60 px rounded blue header at the top and the card starting at y=100. For a 1080x1000 card
 * this gives a 1080x1150 bitmap: header rows 0-59, card rows 100-1099, and all other rows left
 * undrawn.
 */
fun finalBitmap(shareableFeedCardBitmap: Bitmap?): Bitmap? {
    val context= Application.instance.applicationContext
    if (shareableFeedCardBitmap != null) {
        val header = Bitmap.createBitmap(shareableFeedCardBitmap.width, 60, Bitmap.Config.ARGB_8888)
        val headerCanvas = Canvas(header)
        val headerPaint = Paint()
        headerPaint.color = ContextCompat.getColor(context, R.color.blue)
        // Corner radius is converted from 6 dp, while the header height stays fixed at 60 px
        // whatever the screen density.
        val headerRadius = AppHelper.dpToPx(6).toFloat()
        headerCanvas.drawRoundRect(
            RectF(0f, 0f, shareableFeedCardBitmap.width.toFloat(), 60f),
            headerRadius,
            headerRadius,
            headerPaint
        )

        // Draw the logo centered in the header
        val logoDrawable = ContextCompat.getDrawable(context, R.drawable.ic_siq)
        val logoHeight = 40
        val logoWidth = 300
        // toBitmap renders the drawable at exactly 300x40 px; the result is null when the drawable
        // can't be loaded, and the logo is then left out.
        val logoBitmap = logoDrawable?.toBitmap(logoWidth, logoHeight)
        if (logoBitmap != null) {
            // Horizontal centering: for a 1080 px card, (1080 - 300) / 2 = 390.
            val rightX = shareableFeedCardBitmap.width - logoBitmap.width
            val centerX = rightX / 2f
            // Vertical centering within the 60 px header: (60 - 40) / 2 = 10.
            val align = (60f - logoBitmap.height) / 2f
            headerCanvas.drawBitmap(logoBitmap, centerX, align, null)
        }

        headerCanvas.save()
        // Copies the card's own config; config is nullable, and !! throws when it is absent.
        val shareBitmap = Bitmap.createBitmap(
            shareableFeedCardBitmap.width,
            shareableFeedCardBitmap.height + 150,
            shareableFeedCardBitmap.config!!
        )
        val allCanvas = Canvas(shareBitmap)
        allCanvas.drawBitmap(header, 0f, 0f, null)
        // The card sits 40 px below the 60 px header, which leaves the last 50 px of the 150 px
        // extra height undrawn.
        allCanvas.drawBitmap(shareableFeedCardBitmap, 0f, 100f, null)
        return shareBitmap
    }
    return null
}
/**
 * Sends an Instagram ADD_TO_STORY intent with uri as the background and the framed card as
 * sticker; returns without doing anything when the card is null.
 */
fun shareOnInstagramStory(
    uri: Uri,
    shareableFeedCardBitmap: Bitmap?
) {

    val context= Application.instance.applicationContext
    if (shareableFeedCardBitmap != null) {
        val intent = Intent("com.instagram.share.ADD_TO_STORY")
        intent.setDataAndType(uri, "image/*")
        // The read grant in the flags covers the data URI, i.e. the background; the sticker URI
        // travels in an extra and gets the explicit grant below.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        val storageDir: File? = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val htf = File.createTempFile("sticker", ".png", storageDir)
        val sf = FileProvider.getUriForFile(
            context,
            "com.miletor.basketball.fileprovider",
            htf
        )
        try {
            val out = FileOutputStream(htf)
            finalBitmap(shareableFeedCardBitmap)
                ?.compress(Bitmap.CompressFormat.PNG, 0, out)
            out.close()
            // Added only after the sticker file was written; if writing fails, the story still
            // opens with the background alone.
            intent.putExtra("interactive_asset_uri", sf)
        } catch (e: FileNotFoundException) {
            Log.d(InstagramShareFragment.TAG, e.toString())
        } catch (e: IOException) {
            Log.d(InstagramShareFragment.TAG, e.toString())
        }
        // Grants Instagram read access to the sticker URI; this is skipped when no activity is
        // current.
        Application.instance.activity?.grantUriPermission(
            "com.instagram.android",
            sf,
            Intent.FLAG_GRANT_READ_URI_PERMISSION
        )
        val activity: Activity? = Application.instance.activity
        // Launched only when some activity resolves the intent, so without a matching app nothing
        // happens and no message is shown.
        if (activity?.packageManager?.resolveActivity(intent, 0) != null) {
            Application.instance.activity?.startActivityForResult(
                intent,
                0
            )
        }
    }
}


/**
 * Frames the card, writes it to a temp PNG and sends it with localized text to the Twitter package
 * only. createTempFile is outside the try, so its IOException reaches the caller; failures inside
 * the try are only logged.
 */
private fun shareOnTwitter(shareableFeedCardBitmap: Bitmap?) {
    val context= Application.instance.applicationContext
    val storageDir: File? = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
    val shareImage=finalBitmap(shareableFeedCardBitmap)
    val htf = File.createTempFile("twitterPhoto", ".png", storageDir)
    val uri = FileProvider.getUriForFile(
        context,
        "com.miletor.basketball.fileprovider",
        htf
    )
    try {
        val out = FileOutputStream(htf)
        // With a null card nothing is written, yet the intent is still sent with the empty file.
        shareImage?.compress(Bitmap.CompressFormat.PNG, 100, out)
        out.close()
        val share = Intent("android.intent.action.SEND")
        share.type = "image/png"
        share.putExtra(
            Intent.EXTRA_TEXT,
            "twitter_share_text".getLocalizedString()
        )
        share.putExtra(Intent.EXTRA_STREAM, uri)
        // Pinned to one package, so no chooser appears.
        share.setPackage("com.twitter.android")
        Application.instance.activity?.startActivity(share)
    } catch (e: FileNotFoundException) {
        Log.d(InstagramShareFragment.TAG, e.toString())
    } catch (e: IOException) {
        Log.d(InstagramShareFragment.TAG, e.toString())
    }
}


/**
 * Draws one 75 dp card per target; a disabled item is drawn at half opacity and its Card ignores
 * clicks.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun shareSessionItem(
    item: ShareSessionType, onClick: () -> Unit
) {
    Card(
        onClick = onClick, modifier = Modifier
            .height(75.dp)
            .fillMaxWidth()
            .alpha(if (item.enabled) 1f else 0.5f),
        enabled = item.enabled,
        shape = RoundedCornerShape(6.dp),
        backgroundColor = colorResource(id = R.color.cardColor),
        elevation = 0.dp
    ) {
        Row(
            modifier = Modifier.padding(start = 15.dp, end = 7.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier.padding(end = 15.dp), contentAlignment = Alignment.Center
            ) {
                // A size of 46 dp with a 23 dp corner radius makes a full circle; the icon appears
                // on top of it because Box draws its children in order.
                Surface(
                    modifier = Modifier
                        .height(46.dp)
                        .width(46.dp), shape = RoundedCornerShape(23.dp), color = colorResource(
                        id = R.color.orange
                    ), elevation = 0.dp, content = ComposableSingletonsShareSession.emptyContent
                )
                Image(
                    painter = painterResource(id = item.icon),
                    contentDescription = "icon",
                    alignment = Alignment.Center
                )
            }
            // weight(1F) lets the name fill the space between the icon circle and the forward
            // arrow.
            Text(
                modifier = Modifier.weight(1F),
                text = item.name,
                color = colorResource(
                    id = R.color.textColor
                ),
                fontSize = 16.sp,
                fontFamily = FontFamily(Font(R.font.arco_pro_medium))
            )
            Image(
                painter = painterResource(
                    id = R.drawable.ic_forward_round
                ), contentDescription = "copy"
            )
        }
    }
}

/**
 * Follows the same steps as shareOnTwitter, but pins the intent to the Gmail package and adds a
 * subject and a fixed link after the localized text. The type is text/plain, while the framed
 * image is still attached as EXTRA_STREAM.
 */
private fun shareWithEmail(shareableFeedCardBitmap: Bitmap?) {
    val context= Application.instance.applicationContext
    val storageDir: File? = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
    val shareImage= finalBitmap(shareableFeedCardBitmap)
    val htf = File.createTempFile("twitterPhoto", ".png", storageDir)
    val uri = FileProvider.getUriForFile(
        context,
        "com.miletor.basketball.fileprovider",
        htf
    )
    try {
        val out = FileOutputStream(htf)
        shareImage?.compress(Bitmap.CompressFormat.PNG, 100, out)
        out.close()
        val share = Intent("android.intent.action.SEND")
        share.type = "text/plain"
        share.putExtra(Intent.EXTRA_SUBJECT, "Courtside App")
        share.putExtra(
            Intent.EXTRA_TEXT,
            "twitter_share_text".getLocalizedString() + "\nhttps://courtside.example"
        )
        share.putExtra(Intent.EXTRA_STREAM, uri)
        share.setPackage("com.google.android.gm")
        // Started from the current activity; nothing opens when none is set.
        Application.instance.activity?.startActivity(share)
    } catch (e: FileNotFoundException) {
        Log.d(InstagramShareFragment.TAG, e.toString())
    } catch (e: IOException) {
        Log.d(InstagramShareFragment.TAG, e.toString())
    }
}
