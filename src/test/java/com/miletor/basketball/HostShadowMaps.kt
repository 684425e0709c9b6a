package com.miletor.basketball

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.internal.IProjectionDelegate
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.VisibleRegion
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowViewGroup
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan

/*
 * Stand-in for Google Play services' map, which is the device's and not the app's (registered in
 * robolectric.properties, as HostShadowApplication is): a MapView draws a plain placeholder and no tiles, and
 * hands a GoogleMap whose camera moves as asked, comes to rest after each move (posted to the main looper, as
 * the real map does once it has drawn), gives the visible region of a Web Mercator map of 256 dp tiles for the
 * camera and the view's size, and holds the markers added.
 */

@Implements(MapView::class)
class HostShadowMapView : ShadowViewGroup() {
    @RealObject
    private lateinit var view: MapView
    private val map by lazy {
        ReflectionHelpers.callConstructor(GoogleMap::class.java, ClassParameter.from(IGoogleMapDelegate::class.java, null))
            .also { Shadow.extract<HostShadowGoogleMap>(it).view = view }
    }

    @Implementation
    fun onCreate(state: Bundle?) = view.setBackgroundColor(Color.rgb(170, 210, 160))

    @Implementation
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}

@Implements(GoogleMap::class)
class HostShadowGoogleMap {
    lateinit var view: MapView
    private var position = CameraPosition(LatLng(0.0, 0.0), 0f, 0f, 0f)
    private var idleListener: GoogleMap.OnCameraIdleListener? = null
    private val markers = mutableListOf<Marker>()

    @Implementation
    fun __constructor__(delegate: IGoogleMapDelegate?) = Unit

    @Implementation
    fun getCameraPosition() = position

    @Implementation
    fun moveCamera(update: CameraUpdate) = animateCamera(update, null)

    @Implementation
    fun animateCamera(update: CameraUpdate, callback: GoogleMap.CancelableCallback?) {
        @Suppress("UNCHECKED_CAST")
        position = (ObjectWrapper.unwrap(update.zza()) as (CameraPosition) -> CameraPosition)(position)
        Handler(Looper.getMainLooper()).post {
            callback?.onFinish()
            idleListener?.onCameraIdle()
        }
    }

    @Implementation
    fun animateCamera(update: CameraUpdate, durationMs: Int, callback: GoogleMap.CancelableCallback?) = animateCamera(update, callback)

    @Implementation
    fun setOnCameraIdleListener(listener: GoogleMap.OnCameraIdleListener?) {
        idleListener = listener
    }

    /** The bounds of the view around the camera's target, at the camera's zoom. */
    @Implementation
    fun getProjection(): Projection {
        val world = 256 * 2.0.pow(position.zoom.toDouble())
        val density = view.resources.displayMetrics.density
        val x = (position.target.longitude + 180) / 360 * world
        val y = (1 - ln(tan(Math.toRadians(position.target.latitude)) + 1 / cos(Math.toRadians(position.target.latitude))) / PI) / 2 * world
        val halfWidth = view.width / density / 2
        val halfHeight = view.height / density / 2
        fun latitude(y: Double) = Math.toDegrees(atan(sinh(PI * (1 - 2 * y / world))))
        fun longitude(x: Double) = x / world * 360 - 180
        val southWest = LatLng(latitude(y + halfHeight), longitude(x - halfWidth))
        val northEast = LatLng(latitude(y - halfHeight), longitude(x + halfWidth))
        val region = VisibleRegion(southWest, LatLng(southWest.latitude, northEast.longitude),
            LatLng(northEast.latitude, southWest.longitude), northEast, LatLngBounds(southWest, northEast))
        return ReflectionHelpers.callConstructor(Projection::class.java, ClassParameter.from(IProjectionDelegate::class.java, null))
            .also { Shadow.extract<HostShadowProjection>(it).region = region }
    }

    @Implementation
    fun addMarker(options: MarkerOptions): Marker = Marker::class.java.constructors.single { it.parameterCount == 1 }.newInstance(null).let { it as Marker }
        .also { it.position = options.position; markers += it }

    @Implementation
    fun clear() = markers.clear()

    // No touch reaches a map that draws nothing: its markers and the map itself are never tapped or dragged.
    @Implementation
    fun setOnMarkerClickListener(listener: GoogleMap.OnMarkerClickListener?) = Unit

    @Implementation
    fun setOnMapClickListener(listener: GoogleMap.OnMapClickListener?) = Unit

    @Implementation
    fun setOnMarkerDragListener(listener: GoogleMap.OnMarkerDragListener?) = Unit
}

@Implements(Projection::class)
class HostShadowProjection {
    lateinit var region: VisibleRegion

    @Implementation
    fun getVisibleRegion() = region
}

@Implements(Marker::class)
class HostShadowMarker {
    private var position: LatLng? = null
    private var tag: Any? = null

    @Implementation
    fun __constructor__(@ClassName("com.google.android.gms.internal.maps.zzaj") delegate: Any?) = Unit

    @Implementation
    fun getPosition() = position

    @Implementation
    fun setPosition(value: LatLng) {
        position = value
    }

    @Implementation
    fun getTag() = tag

    @Implementation
    fun setTag(value: Any?) {
        tag = value
    }
}

/** The camera updates that the app makes; each one, wrapped as the real factory's are, maps a position to the next. */
@Implements(CameraUpdateFactory::class)
class HostShadowCameraUpdateFactory {
    companion object {
        private fun update(move: (CameraPosition) -> CameraPosition): CameraUpdate =
            ReflectionHelpers.callConstructor(CameraUpdate::class.java, ClassParameter.from(IObjectWrapper::class.java, ObjectWrapper.wrap(move)))

        @JvmStatic
        @Implementation
        fun newCameraPosition(position: CameraPosition) = update { position }

        @JvmStatic
        @Implementation
        fun newLatLngZoom(target: LatLng, zoom: Float) = update { CameraPosition(target, zoom, it.tilt, it.bearing) }
    }
}
