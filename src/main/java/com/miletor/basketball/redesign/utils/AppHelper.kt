/*
 * Gathers stateless helpers for the redesigned screens: composable lifecycle observers, modifiers
 * that lock nested scrolling to one axis, context unwrapping, birth-date and timestamp conversion,
 * image loading from URLs and Firebase Storage, and a login restart. The only shared members are
 * two NestedScrollConnection objects, reused by every modifier that installs them. The lifecycle
 * helpers must run inside composition, where DisposableEffect pairs each added observer with its
 * removal. Several helpers read process-wide values such as the application singleton, the default
 * locale and the system display metrics.
 */
package com.miletor.basketball.redesign.utils

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.Velocity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.google.android.gms.tasks.Task
import com.google.firebase.storage.FileDownloadTask
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.miletor.basketball.Application
import com.miletor.basketball.LoginActivity
import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.Calendar
import java.util.Date
import java.util.Locale
import unnamed.UnitSystem

object AppHelper {
    private val TAG = AppHelper::class.java.simpleName


    /**
     * Keeps the callback registered while the caller stays in composition with the same Lifecycle,
     * and a new Lifecycle disposes the old observer first. The observer keeps the callback
     * captured when the effect started, so a different lambda passed on recomposition is used only
     * after the key changes.
     */
    @Composable
    fun Lifecycle.OnChanged(
        callback: (Lifecycle.Event) -> Unit,
    ) = DisposableEffect(this) {
        val observer =
            LifecycleEventObserver { _, event ->
                callback(event)
            }
        this@OnChanged.addObserver(observer)
        onDispose { this@OnChanged.removeObserver(observer) }
    }
    /**
     * Returning the available delta with y zeroed makes this parent consume all horizontal scroll
     * and fling. For an offset of (30, -12) it reports (30, 0) as consumed, so a child gets only
     * (0, -12).
     */
    private val HorizontalScrollConsumer =
        object : NestedScrollConnection {
            override fun onPreScroll(
                available: Offset,
                source: NestedScrollSource,
            ) = available.copy(y = 0f)

            override suspend fun onPreFling(available: Velocity) = available.copy(y = 0f)
        }

    /**
     * Mirrors the horizontal consumer by taking the whole vertical component, so children receive
     * only horizontal scroll and fling.
     */
    private val VerticalScrollConsumer =
        object : NestedScrollConnection {
            override fun onPreScroll(
                available: Offset,
                source: NestedScrollSource,
            ) = available.copy(x = 0f)

            override suspend fun onPreFling(available: Velocity) = available.copy(x = 0f)
        }

    fun Modifier.disabledHorizontalPointerInputScroll(disabled: Boolean = true) =
        if (disabled) this.nestedScroll(HorizontalScrollConsumer) else this

    fun Modifier.disabledVerticalPointerInputScroll(disabled: Boolean = true) =
        if (disabled) this.nestedScroll(VerticalScrollConsumer) else this


    /**
     * Returns the enclosing activity, or null if this context is not associated with an `Activity`.
     */
    fun Context.getActivity(): AppCompatActivity? = when {
        this is AppCompatActivity -> this
        // Each ContextWrapper layer is peeled through baseContext until an AppCompatActivity or a
        // non-wrapper context turns up. A plain Activity is itself a wrapper, so the walk passes
        // through it and ends in null.
        this is ContextWrapper -> baseContext.getActivity()
        else -> null
    }

    /** The same for callers that pass the context, as in AppHelper.getActivity(context). */
    @JvmName("activityOf")
    fun getActivity(context: Context): AppCompatActivity? = context.getActivity()

    /**
     * Counts whole years in the device's default time zone and subtracts one when this year's
     * birthday is still ahead. For a birth on month 8 day 20, checked on month 8 day 19 with a
     * year difference of 30, the months match and 20 > 19, so the result is 29.
     */
    fun getAge(
        timeMillis: Double,
    ): Int {
        val dob = Calendar.getInstance()
        dob.timeInMillis = timeMillis.toLong()
        val year = dob[Calendar.YEAR]
        val month = dob[Calendar.MONTH] + 1
        val day = dob[Calendar.DAY_OF_MONTH]
        val today = Calendar.getInstance()
        val currentYear = today[Calendar.YEAR]
        val currentMonth = today[Calendar.MONTH] + 1
        val currentDay = today[Calendar.DAY_OF_MONTH]
        var age = currentYear - year
        if (month > currentMonth) {
            age--
        } else if (month == currentMonth && day > currentDay) {
            age--
        }
        return age
    }

    fun getAgeAsDate(timeMillis: Double): String {
        val dob = Calendar.getInstance()
        dob.timeInMillis = timeMillis.toLong()
        return dob.time.formatDateDotted()
    }

    fun isAppInstalled(packageName: String): Boolean {
        return try {
            Application.getInstance().applicationContext
                .packageManager
                .getApplicationInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * @return true if location service is enabled or false if not.
     */
    fun isLocationEnabled(context: Context): Boolean {
        // A device without the LOCATION_MODE setting reports false, and every other mode than
        // LOCATION_MODE_OFF counts as enabled.
        val locationMode: Int = try {
            Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE)
        } catch (e: Settings.SettingNotFoundException) {
            e.printStackTrace()
            return false
        }
        return locationMode != Settings.Secure.LOCATION_MODE_OFF
    }


    /**
     * Check whether the scroll state is at the end or not
     */
    fun LazyListState.isScrolledToEnd(): Boolean {
        // True when the last visible item holds the final index, even if it is only partly on
        // screen. An empty list has no visible items, so it returns false.
        val lastItem = layoutInfo.visibleItemsInfo.lastOrNull()
        return lastItem != null && lastItem.index == layoutInfo.totalItemsCount - 1
    }

    /**
     * Connects and reads on the calling thread, so the call blocks until the image arrives. An
     * IOException yields null, and so does data that BitmapFactory can't decode.
     */
    fun loadBitmap(url: URL): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            // use connection to request the image
            val connection = url.openConnection()
            connection.connect()
            // convert the image stream into bitmap format
            val inputStream = connection.getInputStream()
            BufferedInputStream(inputStream).use { buffer ->
                // get the bitmap object so that it can b used further
                bitmap = BitmapFactory.decodeStream(buffer)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return bitmap
    }

    fun loadPlayerPhoto(userId: String): StorageReference =
        FirebaseStorage.getInstance("gs://profile-photos.example").getReference("$userId/profile.jpg")

    /**
     * Returns the cached copy named <userId>.jpg in the external pictures directory when it
     * exists. Otherwise it starts a Firebase Storage download into that path and doesn't wait.
     * isDownloaded is set only in the asynchronous completion listener, so this call returns null,
     * and a later call finds the file once the download has finished.
     */
    fun loadProfileImage(userId: String, context: Context): File? {
        val storageDir: File? = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        var file: File? = File(storageDir, "$userId.jpg")
        val isDownloaded = mutableStateOf(false)
        if (!file!!.exists()) {
            FirebaseStorage.getInstance("gs://profile-photos.example").getReference("$userId/profile.jpg")
                .getFile(file)
                .addOnCompleteListener { task: Task<FileDownloadTask.TaskSnapshot> ->
                    if (!task.isSuccessful) {
                        task.exception
                    } else {
                        isDownloaded.value = true
                    }
                }
            if (!isDownloaded.value) {
                file = null
            }
        }

        return file
    }

    /**
     * Holds ON_ANY until the observer first fires. A LifecycleRegistry sends catch-up events to a
     * newly added observer, so the value moves to the current state's event as soon as the
     * observer is added.
     */
    @Composable
    fun Lifecycle.observeAsState(): State<Lifecycle.Event> {
        val state = remember { mutableStateOf(Lifecycle.Event.ON_ANY) }
        DisposableEffect(this) {
            val observer = LifecycleEventObserver { _, event ->
                state.value = event
            }
            this@observeAsState.addObserver(observer)
            onDispose {
                this@observeAsState.removeObserver(observer)
            }
        }
        return state
    }

    /**
     * Drops the fraction, then scales the value to 13 digits so that both seconds and milliseconds
     * work. 1700000000.7 becomes 1700000000, ten digits, times 1000, which gives 1700000000000 ms,
     * while a 14-digit value is multiplied by 0.1.
     */
    fun Double.timeMillisToDate(): Date {
        val cal = Calendar.getInstance() // creates calendar
        val digitForCalculation = getDigitCount(this.toLong())
        // Multiplier is 10^(13 - getDigitCount(value)). A count of 10 gives 1000.
        val scalar = Math.pow(10.0, (13 - digitForCalculation).toDouble())
        cal.timeInMillis = (this.toLong().toDouble() * scalar).toLong() // sets calendar time/date
        return cal.time
    }

    fun Double.toDate(): Date {
        val cal = Calendar.getInstance() // creates calendar
        cal.timeInMillis = this.toLong() // sets calendar time/date
        return cal.time
    }

    val usesMetricSystem: Boolean
        get() {
            val loc: Locale = Locale.getDefault()
            val ms: UnitSystem = getMeasurementSystem(loc)
            return ms == UnitSystem.METRIC
        }

    /**
     * Opens the login screen as a fresh task, so Back can't return to the signed-out account's
     * screens.
     */
    fun startLogin(context: Context) {
        context.startActivity(
            Intent(context, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
    }

    /**
     * Uses the system display density and truncates the result, so at density 2.75, 10 dp gives
     * 27.5 and returns 27.
     */
    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()
}
