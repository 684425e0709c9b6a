package unnamed

import android.animation.ObjectAnimator
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.util.Base64
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.asFlow as liveDataAsFlow
import androidx.navigation.NavController
import androidx.navigation.NavDirections
import androidx.navigation.fragment.findNavController
import com.bumptech.glide.RequestManager
import com.miletor.basketball.Application
import com.miletor.basketball.R
import com.miletor.basketball.redesign.utils.AppHelper
import com.miletor.basketball.redesign.utils.AppHelper.getActivity
import com.miletor.basketball.ui.CustomTypefaceSpan
import kotlinx.coroutines.flow.Flow
import java.util.WeakHashMap

fun Context.openUrl(url: String) {
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** Like openUrl, but a device without a browser gets a toast instead of a crash. */
fun Context.openUrlOrToast(url: String) {
    try {
        openUrl(url)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(this, url, Toast.LENGTH_LONG).show()
    }
}

/** This app's page in the system settings, where permissions are granted. */
fun Context.openAppSettings() {
    startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}

fun Fragment.hideKeyboardFromFragment() {
    val token = view?.windowToken ?: activity?.currentFocus?.windowToken ?: return
    (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(token, 0)
}

/** Runs the block on the main thread: at once when already there, else posted. */
fun Context.runOnUiThread(block: Context.() -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post { block() }
}

@JvmName("runOnUiThreadWith")
fun runOnUiThread(context: Context, block: Context.() -> Unit) = context.runOnUiThread(block)

/** Runs the block on the main thread after the delay. */
fun runDelayed(delayMillis: Long, block: () -> Unit) {
    Handler(Looper.getMainLooper()).postDelayed(block, delayMillis)
}

/** A short horizontal shake that marks a field or dialog with a wrong entry. */
fun View.shakeView() {
    ObjectAnimator.ofFloat(this, "translationX", 0f, 25f, -25f, 25f, -25f, 15f, -15f, 6f, -6f, 0f)
        .setDuration(500)
        .start()
}

@JvmName("shakeViewOf")
fun shakeView(view: View) = view.shakeView()

fun isNetworkAvailable(): Boolean {
    val manager = Application.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

/**
 * Navigates with the fragment's controller. A second tap after the destination already changed
 * has no such action any more; it is ignored instead of crashing.
 */
fun Fragment.navigateFromFragment(directions: NavDirections) {
    try {
        findNavController().navigate(directions)
    } catch (e: IllegalArgumentException) {
        e.printStackTrace()
    }
}

/** Pops back, or finishes the activity when this is the graph's first screen. */
fun NavController.popOrFinish() {
    if (!popBackStack()) context.getActivity()?.finish()
}

/**
 * Pops back to the first of the destinations found in the back stack (that destination popped
 * too when addDestinationId is true); with none of them there, pops one screen.
 */
fun NavController.popToDestinations(destinationIds: List<Int>, addDestinationId: Boolean): Boolean {
    for (id in destinationIds) {
        if (popBackStack(id, addDestinationId)) return true
    }
    return popBackStack()
}

/** Reverse of encodeBitmap: URL-safe Base64 PNG to a bitmap; null for a missing or bad text. */
fun decodeBase64Bitmap(encoded: String?): Bitmap? {
    if (encoded.isNullOrEmpty()) return null
    return try {
        val bytes = Base64.decode(encoded, Base64.URL_SAFE or Base64.NO_WRAP)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } catch (e: IllegalArgumentException) {
        null
    }
}

/** Each view's court picture and the bitmap with dots that replaced it, so a redraw starts from the bare court. */
private val shotCourts = WeakHashMap<ImageView, Pair<Drawable, Bitmap>>()

/**
 * Marks shots on the court picture. Points are in court centimetres (metres x 100, the 1512 px
 * court image's pixels); the view's width spans 15.12 m and y starts 1.575 m below its top, as in
 * PracticeStepHeatmapFragment's touch mapping. size scales the 0.3 m dot.
 */
fun ImageView.drawShotPoints(points: List<Point>, size: Float, color: Int) {
    val current = drawable ?: return
    val court = shotCourts[this]?.takeIf { (current as? BitmapDrawable)?.bitmap === it.second }?.first ?: current
    if (width <= 0 || height <= 0) return
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    court.setBounds(0, 0, width, height)
    court.draw(canvas)
    val pixelsPerMetre = width / 15.12f
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
    for (point in points) {
        val x = point.x / 100f * pixelsPerMetre
        val y = (point.y / 100f + 1.575f) * pixelsPerMetre
        canvas.drawCircle(x, y, 0.3f * size * pixelsPerMetre, paint)
    }
    setImageBitmap(bitmap)
    shotCourts[this] = court to bitmap
}

@JvmName("drawShotPointsOn")
fun drawShotPoints(image: ImageView, points: List<Point>, size: Float, color: Int) = image.drawShotPoints(points, size, color)

/** Sets the digits of the text in the condensed number font; the words keep the view's font. */
fun TextView.applyNumberTypeface() {
    val typeface = ResourcesCompat.getFont(context, R.font.tradegothic_boldcondtwenty) ?: return
    val spannable = SpannableString(text)
    Regex("[0-9]+([.,][0-9]+)?").findAll(text).forEach {
        spannable.setSpan(CustomTypefaceSpan("number", typeface, false), it.range.first, it.range.last + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    text = spannable
}

/** Draws the unit, from the first occurrence of it to the end ("12/20", "45%"), at half size. */
fun SpannableString.applyRelativeSize(unit: String) {
    val start = indexOf(unit)
    if (unit.isEmpty() || start < 0) return
    setSpan(RelativeSizeSpan(0.5f), start, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
}

/**
 * Shows the player's photo once AppHelper has it cached; until then the placeholder the caller
 * set stays, and the download started here shows on a later bind.
 */
fun ImageView.loadProfileImage(userId: String, requestManager: RequestManager) {
    val file = AppHelper.loadProfileImage(userId, context) ?: return
    imageTintList = null
    requestManager.load(file).circleCrop().into(this)
}

@JvmName("loadProfileImageInto")
fun loadProfileImage(imageView: ImageView, userId: String, requestManager: RequestManager) =
    imageView.loadProfileImage(userId, requestManager)

fun <T> LiveData<T>.asFlow(): Flow<T> = liveDataAsFlow()

/** A LiveData of source's values mapped through transform, each time source changes. */
fun <T, R> mediatorLiveData(source: LiveData<T>, transform: (T) -> R): LiveData<R> =
    MediatorLiveData<R>().apply {
        addSource(source) { value = transform(it) }
    }

/** An Observer built from a lambda, for addSource and observe calls written with one. */
class PublicObserverWrapper<T>(private val onChange: (T) -> Unit) : Observer<T> {
    override fun onChanged(value: T) = onChange(value)
}

fun isValidEmail(email: String): Boolean = android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()
