// Stand-in for maps-compose's CameraPositionState (com.google.maps.android:maps-compose), which is not served: it needs maps-ktx.
package com.google.maps.android.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The camera of a map shown by the app's MapView wrapper (SitesMap): the position is state that
 * composables read, and moves go to the map once the wrapper has bound it.
 */
class CameraPositionState(
    position: CameraPosition = CameraPosition(LatLng(0.0, 0.0), 0f, 0f, 0f)
) {
    private var rawPosition by mutableStateOf(position)

    /** Set by the map wrapper when its GoogleMap is ready; null until then. */
    internal var map: GoogleMap? = null
        set(value) {
            field = value
            value?.moveCamera(CameraUpdateFactory.newCameraPosition(rawPosition))
        }

    var position: CameraPosition
        get() = rawPosition
        set(value) {
            rawPosition = value
            map?.moveCamera(CameraUpdateFactory.newCameraPosition(value))
        }

    /** Null until a map is bound. */
    val projection: Projection?
        get() = map?.projection

    fun move(update: CameraUpdate) {
        map?.let {
            it.moveCamera(update)
            rawPosition = it.cameraPosition
        }
    }

    /** Returns when the animation ends or is cancelled; without a bound map there is nothing to move. */
    suspend fun animate(update: CameraUpdate, durationMs: Int = Int.MAX_VALUE) {
        val target = map ?: return
        suspendCancellableCoroutine { continuation ->
            val callback = object : GoogleMap.CancelableCallback {
                override fun onFinish() {
                    if (continuation.isActive) continuation.resume(Unit)
                }

                override fun onCancel() {
                    if (continuation.isActive) continuation.resume(Unit)
                }
            }
            if (durationMs == Int.MAX_VALUE) target.animateCamera(update, callback)
            else target.animateCamera(update, durationMs, callback)
        }
        rawPosition = target.cameraPosition
    }

    /** The map moved on its own (a gesture, an animation): the state follows without moving it again. */
    internal fun onCameraIdle(current: CameraPosition) {
        rawPosition = current
    }
}

@Composable
inline fun rememberCameraPositionState(
    key: String? = null,
    crossinline init: CameraPositionState.() -> Unit = {}
): CameraPositionState = remember(key) { CameraPositionState().apply(init) }
