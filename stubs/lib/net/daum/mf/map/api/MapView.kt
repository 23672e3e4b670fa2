// Stand-in for the Daum (Kakao) map SDK's MapView (net.daum.mf.map.api is not served by any
// registry). It draws no tiles; it keeps the centre, zoom level, map type, markers and the selected
// marker's callout balloon, and calls its listeners back as the map does, on the main looper:
// initialised once attached, centre moved / zoom changed / move finished after each move (by code or
// by dragging), marker selected on selectPOIItem, balloon touched when the balloon is clicked
// (touchCalloutBalloon), and device locations from LocationManager while tracking is on.
// Screen and map relate by a plain projection: 2^(zoomLevel - 3) metres per pixel around the centre.
package net.daum.mf.map.api

import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import kotlin.math.cos
import kotlin.math.pow

/**
 * Double taps and long presses are never reported in this stub, since onTouchEvent only tells
 * drags from single taps, while the real map calls onMapViewDoubleTapped and onMapViewLongPressed
 * on those touches.
 */
class MapView(context: Context?) : FrameLayout(context) {
    enum class MapType { Standard, Satellite, Hybrid }
    enum class CurrentLocationTrackingMode { TrackingModeOff, TrackingModeOnWithoutHeadingWithoutMapMoving }

    interface MapViewEventListener {
        fun onMapViewInitialized(mapVw: MapView?)
        fun onMapViewCenterPointMoved(mapVw: MapView?, centerPoint: MapPoint?)
        fun onMapViewZoomLevelChanged(mapVw: MapView?, zoomLevel: Int)
        fun onMapViewSingleTapped(mapVw: MapView?, mapPoint: MapPoint?)
        fun onMapViewDoubleTapped(mapVw: MapView?, mapPoint: MapPoint?)
        fun onMapViewLongPressed(mapVw: MapView?, mapPoint: MapPoint?)
        fun onMapViewDragStarted(mapVw: MapView?, mapPoint: MapPoint?)
        fun onMapViewDragEnded(mapVw: MapView?, mapPoint: MapPoint?)
        fun onMapViewMoveFinished(mapVw: MapView?, mapPoint: MapPoint?)
    }

    interface POIItemEventListener {
        fun onPOIItemSelected(mapVw: MapView?, poiItem: MapPOIItem?)
        fun onCalloutBalloonOfPOIItemTouched(mapVw: MapView?, poiItem: MapPOIItem?)
        fun onCalloutBalloonOfPOIItemTouched(mapVw: MapView?, poiItem: MapPOIItem?, buttonType: MapPOIItem.CalloutBalloonButtonType?)
        fun onDraggablePOIItemMoved(mapVw: MapView?, poiItem: MapPOIItem?, mapPoint: MapPoint?)
    }

    interface CurrentLocationEventListener {
        fun onCurrentLocationUpdate(mapVw: MapView?, loc: MapPoint?, f: Float)
        fun onCurrentLocationDeviceHeadingUpdate(mapVw: MapView?, f: Float)
        fun onCurrentLocationUpdateFailed(mapVw: MapView?)
        fun onCurrentLocationUpdateCancelled(mapVw: MapView?)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var eventListener: MapViewEventListener? = null
    private var poiListener: POIItemEventListener? = null
    private var locationListener: CurrentLocationEventListener? = null
    private var balloonAdapter: CalloutBalloonAdapter? = null
    private var initialized = false
    private val items = ArrayList<MapPOIItem>()
    private var balloon: View? = null
    private var dragX = 0f
    private var dragY = 0f
    private var dragging = false

    var mapType = MapType.Standard
    var mapCenterPoint: MapPoint = MapPoint.mapPointWithGeoCoord(37.566535, 126.977969)
        private set
    var zoomLevel = 4
        private set
    var selectedPOIItem: MapPOIItem? = null
        private set
    val poiItems: List<MapPOIItem>
        get() = items.toList()
    var isShowingCurrentLocationMarker = false
        private set

    private val deviceLocationListener = LocationListener { loc ->
        locationListener?.onCurrentLocationUpdate(this, MapPoint.mapPointWithGeoCoord(loc.latitude, loc.longitude), loc.accuracy)
    }

    var currentLocationTrackingMode = CurrentLocationTrackingMode.TrackingModeOff
        set(mode) {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            manager.removeUpdates(deviceLocationListener)
            field = mode
            if (mode == CurrentLocationTrackingMode.TrackingModeOff) return
            val provider = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
                .firstOrNull { manager.isProviderEnabled(it) }
            try {
                manager.requestLocationUpdates(checkNotNull(provider), 1000L, 0f, deviceLocationListener, Looper.getMainLooper())
            } catch (e: RuntimeException) { // no provider on, or no location permission
                handler.post { locationListener?.onCurrentLocationUpdateFailed(this) }
            }
        }

    init {
        current = this
    }

    fun setMapViewEventListener(listener: MapViewEventListener?) { eventListener = listener }
    fun setPOIItemEventListener(listener: POIItemEventListener?) { poiListener = listener }
    fun setCurrentLocationEventListener(listener: CurrentLocationEventListener?) { locationListener = listener }
    fun setCalloutBalloonAdapter(adapter: CalloutBalloonAdapter?) { balloonAdapter = adapter }
    fun setShowCurrentLocationMarker(show: Boolean) { isShowingCurrentLocationMarker = show }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        current = this
        if (!initialized) {
            initialized = true
            handler.post { eventListener?.onMapViewInitialized(this) }
        }
    }

    override fun onDetachedFromWindow() {
        currentLocationTrackingMode = CurrentLocationTrackingMode.TrackingModeOff
        super.onDetachedFromWindow()
    }

    /**
     * All three setters ignore animated: the centre and zoom change at once and the listeners hear
     * of it in a posted callback, while the real map can animate the move.
     */
    fun setMapCenterPoint(point: MapPoint?, animated: Boolean) = move(point, zoomLevel)

    fun setZoomLevel(level: Int, animated: Boolean) = move(mapCenterPoint, level)

    fun setMapCenterPointAndZoomLevel(point: MapPoint?, level: Int, animated: Boolean) = move(point, level)

    private fun move(point: MapPoint?, level: Int) {
        if (point == null) return
        val zoomed = level != zoomLevel
        mapCenterPoint = point
        zoomLevel = level
        handler.post {
            eventListener?.onMapViewCenterPointMoved(this, point)
            if (zoomed) eventListener?.onMapViewZoomLevelChanged(this, level)
            eventListener?.onMapViewMoveFinished(this, mapCenterPoint)
        }
    }

    private val metresPerPixel get() = 2.0.pow(zoomLevel - 3)

    /** The map point under pixel (x, y) of this view. */
    fun pointAtScreen(x: Double, y: Double): MapPoint {
        val c = mapCenterPoint.mapPointGeoCoord
        val lat = c.latitude - (y - height / 2.0) * metresPerPixel / METRES_PER_DEGREE
        val lng = c.longitude + (x - width / 2.0) * metresPerPixel / (METRES_PER_DEGREE * cos(Math.toRadians(c.latitude)))
        return MapPoint.mapPointWithGeoCoord(lat, lng)
    }

    /** Dragging moves the centre with the finger; a touch that does not move is a single tap. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val at = pointAtScreen(event.x.toDouble(), event.y.toDouble())
        // Only one-finger drags and taps are handled, so a pinch never changes zoomLevel here,
        // unlike the real map, which zooms with it.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { dragX = event.x; dragY = event.y; dragging = false }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging) eventListener?.onMapViewDragStarted(this, at)
                dragging = true
                mapCenterPoint = pointAtScreen(width / 2.0 - (event.x - dragX), height / 2.0 - (event.y - dragY))
                dragX = event.x; dragY = event.y
                eventListener?.onMapViewCenterPointMoved(this, mapCenterPoint)
            }
            MotionEvent.ACTION_UP -> if (dragging) {
                eventListener?.onMapViewDragEnded(this, at)
                eventListener?.onMapViewMoveFinished(this, mapCenterPoint)
            } else eventListener?.onMapViewSingleTapped(this, at)
        }
        return true
    }

    /**
     * This only stores the item for findPOIItemByTag and selectPOIItem, and no marker is drawn,
     * unlike the real map, which shows the marker at its mapPoint.
     */
    fun addPOIItem(item: MapPOIItem) { items.add(item) }

    fun removeAllPOIItems() {
        items.clear()
        selectedPOIItem = null
        balloon?.let { removeView(it) }
        balloon = null
    }

    fun findPOIItemByTag(tag: Int): MapPOIItem? = items.firstOrNull { it.tag == tag }

    /** Selects the marker and shows the adapter's balloon above its point. */
    fun selectPOIItem(item: MapPOIItem, animated: Boolean) {
        if (item !in items) return
        balloon?.let { removeView(it) }
        selectedPOIItem = item
        balloon = balloonAdapter?.getCalloutBalloon(item)?.also { view ->
            val c = mapCenterPoint.mapPointGeoCoord
            val p = item.mapPoint?.mapPointGeoCoord ?: c
            view.translationX = (width / 2.0 + (p.longitude - c.longitude) * METRES_PER_DEGREE * cos(Math.toRadians(c.latitude)) / metresPerPixel).toFloat()
            view.translationY = (height / 2.0 - (p.latitude - c.latitude) * METRES_PER_DEGREE / metresPerPixel).toFloat()
            view.setOnClickListener { touchCalloutBalloon() }
            addView(view, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }
        handler.post { poiListener?.onPOIItemSelected(this, item) }
    }

    /** A touch on the selected marker's balloon. */
    fun touchCalloutBalloon() {
        val item = selectedPOIItem ?: return
        poiListener?.onCalloutBalloonOfPOIItemTouched(this, item, MapPOIItem.CalloutBalloonButtonType.MainButton)
        poiListener?.onCalloutBalloonOfPOIItemTouched(this, item)
    }

    /** Draws no tiles, so there is no tile image to release. */
    fun releaseUnusedMapTileImageResources() = Unit

    companion object {
        private const val METRES_PER_DEGREE = 111_320.0
        /** The map last created or attached: the one whose screen MapPoint.mapPointWithScreenLocation reads. */
        private var currentRef: java.lang.ref.WeakReference<MapView>? = null
        var current: MapView?
            get() = currentRef?.get()
            private set(map) { currentRef = java.lang.ref.WeakReference(map) }
    }
}
