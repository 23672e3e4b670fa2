/*
 * Shows shops on an embedded Daum map SDK view and keeps the address line and the shop list in
 * step with where the map is centred. mapState drives the flow. It is -1 until the map first
 * initialises, 0 while the first position fix is pending, and 1 once tracking has stopped. After
 * that, drags, zooms and location fixes raise _needUpdateInMapViewMoveFinished, and
 * onMapViewMoveFinished turns that flag into a geocode and a shop-list request. Location comes
 * from the SDK's own tracking or from LocationManager, each ended by the first fix or a 20-second
 * DelayTask. The host calls initViews to add the buttons and then onFirstMapLoad to create the
 * map, after a permission prompt if needed.
 */
package kr.co.solrerio.android.solrerio.ui.shop_search

import android.Manifest
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.AsyncTask
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.callback.TaskCallback
import app.core.SyLog
import app.model.LatLng
import app.shop.ShopInfo
import app.util.DelayTask
import app.util.DeviceHelper

import kr.co.solrerio.android.solrerio.AppConfig
import kr.co.solrerio.android.solrerio.MyApplication
import kr.co.solrerio.android.solrerio.R

import net.daum.mf.map.api.CalloutBalloonAdapter
import net.daum.mf.map.api.MapLayout
import net.daum.mf.map.api.MapPOIItem
import net.daum.mf.map.api.MapPoint
import net.daum.mf.map.api.MapReverseGeoCoder
import net.daum.mf.map.api.MapView

class ShopSearchMap(context: Context, fragment: ShopSearchFragment) :
    MapSearchLayout(context, fragment) {

    /**
     * Read from the manifest meta-data in initViews; it stays null if that lookup fails.
     */
    private var kakaoAppKey: String? = null
    var _mlMap: MapLayout? = null
    var _mvMap: MapView? = null
    var _reverseGeoCoder: MapReverseGeoCoder? = null

    /**
     * Last map type chosen in the dialog, starting as the first MapType constant, so a recreated
     * MapView gets the same type in createMapView.
     */
    private var mapType = MapView.MapType.values()[0]
    /**
     * -1 means the map has not run its first-initialisation step, 0 means the first location fix
     * is being awaited, and 1 means normal browsing. Only state 1 lets finished moves trigger
     * updates.
     */
    private var mapState = -1
    /**
     * Set in onFirstMapLoad when either location permission is granted, and refreshed by each
     * permission result.
     */
    private var locationPermitted = false
    /**
     * Which tracking source is running: 0 is the map SDK, 1 is LocationManager and -1 is none.
     * stopLocationTracking uses it to decide what to undo.
     */
    private var locationMode = -1
    private var trackingTask: DelayTask? = null
    /**
     * Id of the marker to reselect after markers are redrawn; -1 means nothing is selected.
     */
    private var selectedShopId = 0
    /**
     * Set by any move, zoom, marker selection or location fix, and cleared by
     * onMapViewMoveFinished when it runs the update.
     */
    var _needUpdateInMapViewMoveFinished = false

    companion object

    /**
     * Asks for location permission on each tap. A change in the permission result rebuilds the
     * map, while an unchanged grant only restarts tracking.
     */
    private val myLocationClickListener = View.OnClickListener {
        _fragment.requestPermissions(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ),
            object : ShopSearchFragment.PermissionListener2 {
                override fun onPermissionResult(
                    ok: Boolean,
                    grantedPermissionSet: Set<String>,
                    deniedPermissionSet: Set<String>?
                ) {
                    // Compares against the previous value before overwriting it, so a grant after
                    // a denial (or the reverse) counts as a change.
                    val isPermissionChanged = locationPermitted != ok
                    locationPermitted = ok

                    if (isPermissionChanged) {
                        // 권한 변경이 생긴 경우 기존 위치 표시를 지움
                        //permission changed
                        stopLocationTracking()
                        // Tracking is stopped before the view is removed because
                        // stopLocationTracking needs _mvMap to switch the SDK tracking off.
                        cancelGeoTask()
                        if (_mlMap != null) {
                            removeView(_mlMap)
                            _mlMap = null
                            _mvMap = null
                        }

                        //다시 생성
                        createMapView()
                        // stopLocationTracking has just set mapState to 1. Resetting it to -1 lets
                        // onMapViewInitialized on the new view centre the map and start tracking
                        // again.
                        mapState = -1
                        showAddressView()
                    } else if (ok) {
                        //권한이 변경되지 않았더라도 허용된 상태로 온 경우 위치 정보를 갱신
                        startLocationTracking()
                    }
                }
            }
        )
    }

    /**
     * Does nothing until a MapView exists; otherwise opens the type dialog with the current type's
     * ordinal preselected.
     */
    private val mapModeClickListener = View.OnClickListener {
        if (_mvMap == null)
            return@OnClickListener

        MapTypeDialog(
            _context,
            _mvMap!!.mapType.ordinal,
            mapTypeSelectListener
        ).show()
    }

    private val mapTypeSelectListener = object : MapTypeDialog.OnCloseListener {
        override fun onClose(dialog: MapTypeDialog?) {
            // The dialog reports an ordinal, which is mapped back to the MapType constant and kept
            // in mapType for future map instances.
            mapType = MapView.MapType.values()[dialog!!.mapType]
            if (_mvMap != null) {
                _mvMap!!.mapType = mapType
            }
            dialog.dismiss()
        }
    }

    //*************************************************************************************************************
    //kakao api
    //*************************************************************************************************************
    private val mapViewEventListener = object : MapView.MapViewEventListener {
        // Runs its body only while mapState is -1, so re-initialisation of the same view after the
        // first pass is ignored.
        override fun onMapViewInitialized(mapVw: MapView?) {
            if (mapState != -1) {
                return
            }
            val position = firstDefaultPosition
            val mp = position.toMapPoint()
            // The default position is applied without animation at level 4 before any location fix
            // is known.
            mapVw?.setMapCenterPointAndZoomLevel(mp, 4, false)

            // A successful start leaves mapState at 0, so moves are ignored until the fix, a
            // failure or the timeout calls stopLocationTracking. If tracking can't start, the map
            // goes straight to state 1 and is marked as past its first call.
            mapState = if (startLocationTracking()) {
                //위치 정보를 받을 수 있으면 위치를 받아오면서 주소를 검색함
                0
            } else {
                _isFinishFirstCall = true
                1
            }
        }

        override fun onMapViewCenterPointMoved(mapVw: MapView?, centerPoint: MapPoint?) {
            _needUpdateInMapViewMoveFinished = true
        }

        override fun onMapViewSingleTapped(mapVw: MapView?, mapPoint: MapPoint?) {
            // A tap on empty map space clears the selection, so the next marker redraw selects
            // nothing.
            selectedShopId = -1
        }

        override fun onMapViewDragEnded(mapVw: MapView?, mapPoint: MapPoint?) {
            //사용자가 맵을 직접 이동
            _needUpdateInMapViewMoveFinished = true
        }

        override fun onMapViewDoubleTapped(mapVw: MapView?, mapPoint: MapPoint?) {
            selectedShopId = -1
        }

        // A manual drag overrides everything in flight: tracking, the reverse geocode and the
        // pending shop-list request are all cancelled.
        override fun onMapViewDragStarted(mapVw: MapView?, mapPoint: MapPoint?) {
            selectedShopId = -1
            stopLocationTracking()
            cancelGeoTask()
            cancelMapShopListTask()
        }

        override fun onMapViewLongPressed(mapVw: MapView?, mapPoint: MapPoint?) {
        }

        override fun onMapViewMoveFinished(mapVw: MapView?, mapPoint: MapPoint?) {
            // Example: after a location fix, stopLocationTracking sets mapState to 1 and the
            // animated recentre sets the flag. When the animation ends, this branch clears the
            // flag and calls checkZoomAndUpdate.
            if (mapState == 1 && this@ShopSearchMap._needUpdateInMapViewMoveFinished) {
                // A move that finishes while tracking is still active ends the tracking, so a late
                // fix does not pull the map away from where the user put it.
                if (canTrackLocation())
                    stopLocationTracking()

                this@ShopSearchMap._needUpdateInMapViewMoveFinished = false
                checkZoomAndUpdate()
            }
        }

        override fun onMapViewZoomLevelChanged(mapVw: MapView?, zoomLevel: Int) {
            _needUpdateInMapViewMoveFinished = true
        }

        // Shared by every finished move. Above level 7 it replaces the address with a zoom-in hint
        // and drops all shops; at 7 or below it geocodes the centre and requests shops for it.
        fun checkZoomAndUpdate() {
            if (_mvMap == null)
                return

            if (_mvMap!!.zoomLevel > 7) {
                _tvCurrMapAddress.setText(R.string.find_shop_fm__msg_map_recommend_zoomin)
                clearShops()
            } else {
                startGeoCoding(mapLocation)
                //중심 위치를 이동했으므로 갱신 요청함
                requestShopList()
            }
        }
    }

    private val poiItemEventListener = object : MapView.POIItemEventListener {
        override fun onPOIItemSelected(mapVw: MapView?, poiItem: MapPOIItem?) {
            if (poiItem == null)
                return
            // The cast relies on every marker carrying its ShopInfo as userObject, which
            // onShopsUpdated and showShopMarkers set.
            val asyncShopInfo = poiItem.userObject as ShopInfo
            selectedShopId = asyncShopInfo.getId()
            // Recording the id lets onShopsUpdated reselect this marker after the redraw that the
            // raised flag leads to.
            _needUpdateInMapViewMoveFinished = true
        }

        override fun onCalloutBalloonOfPOIItemTouched(
            mapVw: MapView?,
            poiItem: MapPOIItem?,
            buttonType: MapPOIItem.CalloutBalloonButtonType?
        ) {
        }

        override fun onDraggablePOIItemMoved(
            mapVw: MapView?,
            poiItem: MapPOIItem?,
            mapPoint: MapPoint?
        ) {
        }

        // Touching a balloon opens that shop through the fragment. The overload with a button type
        // is left empty.
        override fun onCalloutBalloonOfPOIItemTouched(mapVw: MapView?, poiItem: MapPOIItem?) {
            if (poiItem == null)
                return
            val asyncShopInfo = poiItem.userObject as ShopInfo
            _fragment.selectShop(true, asyncShopInfo)
        }
    }

    private val currentLocationEventListener = object : MapView.CurrentLocationEventListener {
        // Tracking is one-shot: the first reported point stops tracking and recentres the map with
        // animation. The raised flag then makes the finished move refresh the shops.
        override fun onCurrentLocationUpdate(mapVw: MapView?, loc: MapPoint?, f: Float) {
            stopLocationTracking()
            mapVw?.setMapCenterPoint(loc, true)
            _needUpdateInMapViewMoveFinished = true
        }

        override fun onCurrentLocationDeviceHeadingUpdate(mapVw: MapView?, f: Float) {
        }

        override fun onCurrentLocationUpdateFailed(mapVw: MapView?) {
            stopLocationTracking()
        }

        override fun onCurrentLocationUpdateCancelled(mapVw: MapView?) {
            stopLocationTracking()
        }
    }

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(loc: Location) {
            // The fix is handled on the UI thread because it touches the map and the views.
            _fragment.requireActivity().runOnUiThread {
                // As with the SDK listener, the first fix ends the LocationManager updates.
                stopLocationTracking()
                val mp =
                    MapPoint.mapPointWithGeoCoord(
                        loc.latitude,
                        loc.longitude
                    )
                _mvMap?.setMapCenterPoint(mp, true)
                _needUpdateInMapViewMoveFinished = true
            }
        }
    }

    init {
        // The marker width is converted from 24 dp to pixels and rounded, for example density 2.0
        // gives 24*2+0.5=48.5, stored as 48.
        _mapMarkerWidth = (24 * _context.resources.displayMetrics.density + 0.5).toInt()
    }

    /**
     * Adding is skipped while an overlay with the same id exists, and removing only happens if one
     * is found. Showing the overlay hides both map buttons, and hiding it shows them again.
     */
    private fun setWaitOverlayVisible(visible: Boolean) {
        val activity = _fragment.requireActivity()
        val waitOverlay =
            findViewById<FrameLayout>(R.id.search_shop__vg_wait_daum_map_view)
        if (visible) {
            if (waitOverlay != null) return

            //오버레이 생성
            val waitOverlay = FrameLayout(activity)
            waitOverlay.id = R.id.search_shop__vg_wait_daum_map_view
            val overlayParams =
                RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
                )
            // Kept below the address text so the address line stays visible over the grey overlay.
            overlayParams.addRule(RelativeLayout.BELOW, _tvCurrMapAddress.id)
            waitOverlay.layoutParams = overlayParams
            waitOverlay.setBackgroundColor(activity.resources.getColor(R.color.def_lightgray))
            addView(waitOverlay)

            findViewById<View>(R.id.search_shop__btn_my_location).visibility = View.INVISIBLE
            findViewById<View>(R.id.search_shop__btn_map_mode).visibility = View.INVISIBLE
        } else {
            if (waitOverlay != null) {
                removeView(waitOverlay)
            }

            findViewById<View>(R.id.search_shop__btn_my_location).visibility = View.VISIBLE
            findViewById<View>(R.id.search_shop__btn_map_mode).visibility = View.VISIBLE
        }
    }

    /**
     * Always clears the wait overlay first, even when a map already exists and the method returns
     * early.
     */
    private fun createMapView() {
        setWaitOverlayVisible(false)

        //맵 생성
        if (_mvMap != null)
            return
        val daumMap = MapLayout(_fragment.activity)
        _mlMap = daumMap
        _mvMap = daumMap.mapView

        _mvMap!!.mapType = mapType

        val mapParams =
            RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
        mapParams.addRule(RelativeLayout.BELOW, _tvCurrMapAddress.id)
        _mlMap!!.layoutParams = mapParams
        addView(_mlMap)

        // The buttons were added in initViews before the map, so they are raised above the newly
        // added MapLayout.
        findViewById<View>(R.id.search_shop__btn_my_location).bringToFront()
        findViewById<View>(R.id.search_shop__btn_map_mode).bringToFront()

        // Listeners are registered on every new MapView, because a rebuilt map loses those of the
        // old instance.
        _mvMap!!.setCalloutBalloonAdapter(ShopCalloutAdapter())
        _mvMap!!.setMapViewEventListener(mapViewEventListener)
        _mvMap!!.setPOIItemEventListener(poiItemEventListener)
    }

    /**
     * Shows a grey placeholder with a centred message in place of the map and hides both map
     * buttons; a second call returns early once the placeholder exists.
     */
    private fun showMapNotSupportedView() {
        val activity = _fragment.requireActivity()
        if (findViewById<FrameLayout>(R.id.search_shop__vg_no_support_blank_view) != null)
            return

        val emptyView = FrameLayout(activity)
        emptyView.id = R.id.search_shop__vg_no_support_blank_view
        val overlayParams =
            RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
        overlayParams.addRule(RelativeLayout.BELOW, _tvCurrMapAddress.id)
        emptyView.layoutParams = overlayParams
        emptyView.setBackgroundColor(activity.resources.getColor(R.color.def_lightgray))
        addView(emptyView)

        val textView = TextView(activity)
        textView.setText(R.string.find_shop_fm__tv_not_support_map_service)
        val tvParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        tvParams.gravity = Gravity.CENTER
        emptyView.addView(textView, tvParams)

        findViewById<View>(R.id.search_shop__btn_my_location).visibility = View.INVISIBLE
        findViewById<View>(R.id.search_shop__btn_map_mode).visibility = View.INVISIBLE
    }

    //*************************************************************************************************************
    //위치 정보 갱신
    //*************************************************************************************************************
    private fun startLocationTracking(): Boolean {
        // Any earlier tracking and timeout are cleared first, so only one source and one timer run
        // at a time.
        stopLocationTracking()

        if (!checkLocationEnable(mapState == 1))
            return false

        var isTrackingStarted = false
        // The SDK tracking path is tried only when AppConfig.gpsEnabled is false, permission is
        // held and a MapView exists. Any other case, or an exception here, falls through to
        // LocationManager.
        if (!AppConfig.gpsEnabled && locationPermitted && _mvMap != null) {
            try {
                //daum map 위치 정보 요청
                _mvMap!!.setCurrentLocationEventListener(currentLocationEventListener)
                _mvMap!!.setShowCurrentLocationMarker(true)
                _mvMap!!.currentLocationTrackingMode =
                    MapView.CurrentLocationTrackingMode.TrackingModeOnWithoutHeadingWithoutMapMoving
                locationMode = 0
                isTrackingStarted = true
            } catch (e: Exception) {
                e.printStackTrace()
                isTrackingStarted = false
            }

        }

        if (!isTrackingStarted) {
            try {
                //android api의 위치 정보 요청 (네트워크 우선, 없으면 gps)
                val c = MyApplication.getAppContext()
                val lManager =
                    c.getSystemService(Context.LOCATION_SERVICE) as LocationManager

                // The network provider is preferred and GPS is the fallback. If neither is
                // enabled, the empty string makes the blank check below skip tracking entirely.
                val provider = when {
                    lManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ->
                        LocationManager.NETWORK_PROVIDER
                    lManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ->
                        LocationManager.GPS_PROVIDER
                    else ->
                        ""
                }

                if (!provider.isBlank()) {
                    // Updates are requested at most every 10000 ms and after 2000 m of movement,
                    // but the first fix stops them anyway.
                    lManager.requestLocationUpdates(provider, 10000L, 2000f, locationListener)
                    locationMode = 1
                    isTrackingStarted = true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        if (isTrackingStarted) {
            if (trackingTask != null) {
                trackingTask!!.cancel(true)
            }
            //일정 시간 안에 위치를 받지 못하면 추적을 중단하고 현재 중심 위치로 갱신
            trackingTask = DelayTask(
                20000L,
                object : TaskCallback {
                    override fun onTaskFinished(asyncTask: AsyncTask<*, *, *>, result: Int) {
                        SyLog.error("tracking timeout")
                        // Read before stopLocationTracking forces mapState to 1. A timeout during
                        // the first tracking (state 0) must fetch shops itself, because no
                        // finished move will do so.
                        val needUpdate =
                            (mapState != 1)
                        stopLocationTracking()
                        if (needUpdate) {
                            requestShopList()
                        }
                        startGeoCoding(mapLocation)
                    }
                }
            )
            trackingTask!!.executeTask()
            // The finding-location notice stays visible for as long as tracking runs, and
            // stopLocationTracking hides it.
            _tvFindMap.visibility = View.VISIBLE
        }
        // onMapViewInitialized uses this to choose the initial mapState.
        return isTrackingStarted
    }

    private fun stopLocationTracking() {
        // Any stop, whether by fix, failure, timeout, drag or teardown, moves the view into
        // browsing state 1.
        mapState = 1
        _isFinishFirstCall = true

        if (trackingTask != null) {
            trackingTask!!.cancel(true)
        }
        trackingTask = null

        // Each source is undone only if it was the one started, and only while the map exists.
        // Calls with no tracking running just reset the fields.
        if (locationMode == 0 && locationPermitted && _mvMap != null) {
            try {
                _mvMap!!.setCurrentLocationEventListener(null)
                _mvMap!!.setShowCurrentLocationMarker(false)
                _mvMap!!.currentLocationTrackingMode =
                    MapView.CurrentLocationTrackingMode.TrackingModeOff
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        if (locationMode == 1) {
            try {
                val c = MyApplication.getAppContext()
                val lManager =
                    c.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                lManager.removeUpdates(locationListener)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        locationMode = -1
        _tvFindMap.visibility = View.INVISIBLE
    }

    protected open fun clearShops() {
        selectedShopId = -1
        // Drops the loaded shops and markers and cancels the geocode and shop-list tasks, so a
        // late result can't redraw them.
        shopInfoArray.clear()
        if (_mvMap != null) {
            _mvMap!!.removeAllPOIItems()
        }

        _geoTask?.cancel(true)
        _geoTask = null

        _mapShopListTask?.cancel(true)
        _mapShopListTask = null
    }

    //현재 위치 추적이 진행 중인지 확인
    protected open fun canTrackLocation(): Boolean {
        if (_mvMap == null)
            return false

        // Both coarse and fine location must be granted here, while onFirstMapLoad treats either
        // one as enough.
        if (ContextCompat.checkSelfPermission(
                _context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        )
            return false
        if (ContextCompat.checkSelfPermission(
                _context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        )
            return false

        val lManager =
            _context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return false

        if (lManager.allProviders.size == 0)
            return false

        // Mode 0 counts as active only while the SDK tracking mode is not off; mode 1 counts as
        // active whenever it is set.
        return when {
            locationMode == 0 ->
                _mvMap!!.currentLocationTrackingMode != MapView.CurrentLocationTrackingMode.TrackingModeOff
            locationMode > 0 ->
                true
            else ->
                false
        }
    }

    /**
     * Redraws all markers from shopInfoArray and reselects the previous selection without
     * animation. At zoom levels above 7 the old markers are removed and none are added.
     */
    override fun onShopsUpdated() {
        if (_mvMap == null)
            return
        _mvMap!!.removeAllPOIItems()

        // The selected shop is looked up before the redraw, by id, so it is found even if the
        // array was replaced.
        val selectedShop =
            if (selectedShopId != -1) {
                shopInfoArray.getShopById(selectedShopId)
            } else {
                null
            }

        if (_mvMap!!.zoomLevel <= 7) {
            val prevOption = _fragment.viewOption
            val shopList = ArrayList<ShopInfo>()
            for (i in 0 until shopInfoArray.size()) {
                val shop = shopInfoArray.getShopAt(i)
                // Shops without a location, or whose marker image for the current view option is
                // 0, are left off the map.
                if (shop.getLocation() != null && shop.getImageResForFlags(prevOption) != 0) {
                    shopList.add(shop)
                }
            }

            val count = shopList.size
            if (count > 0) {
                for (i in 0 until count) {
                    val shop = shopList[i]

                    val poiItem = MapPOIItem()
                    poiItem.itemName = shop.getName()
                    poiItem.tag = shop.getId()
                    poiItem.mapPoint = shop.getLocation()!!.toMapPoint()
                    poiItem.userObject = shop
                    poiItem.markerType = MapPOIItem.MarkerType.CustomImage
                    poiItem.customImageResourceId = shop.getImageResForFlags(_fragment.viewOption)
                    poiItem.isCustomImageAutoscale = false
                    // Anchored at the bottom centre of the image, so the marker's tip sits on the
                    // shop's coordinate.
                    poiItem.setCustomImageAnchor(0.5f, 1.0f)
                    _mvMap!!.addPOIItem(poiItem)
                }
                if (selectedShop != null) {
                    val selectedItem = _mvMap!!.findPOIItemByTag(selectedShop.getId())
                    if (selectedItem != null) {
                        _mvMap!!.selectPOIItem(selectedItem, false)
                    }
                }
            }
        }
    }

    /**
     * Like onShopsUpdated but regardless of zoom. It focuses _showTargetId, if that marker exists,
     * by zooming to level 4 and selecting it with animation.
     */
    protected open fun showShopMarkers() {
        if (_mvMap == null) {
            selectedShopId = -1
            _showTargetId = -1
            return
        }
        selectedShopId = -1

        _mvMap!!.removeAllPOIItems()
        val prevOption = _fragment.viewOption
        val shopList = ArrayList<ShopInfo>()
        for (i in 0 until shopInfoArray.size()) {
            val shop = shopInfoArray.getShopAt(i)
            if (shop.getLocation() != null && shop.getImageResForFlags(prevOption) != 0) {
                shopList.add(shop)
            }
        }

        val count = shopList.size
        if (count > 0) {
            for (i in 0 until count) {
                val shop = shopList[i]

                val poiItem = MapPOIItem()
                poiItem.itemName = shop.getName()
                poiItem.tag = shop.getId()
                poiItem.mapPoint = shop.getLocation()!!.toMapPoint()
                poiItem.userObject = shop
                poiItem.markerType = MapPOIItem.MarkerType.CustomImage
                poiItem.customImageResourceId = shop.getImageResForFlags(_fragment.viewOption)
                poiItem.isCustomImageAutoscale = false
                poiItem.setCustomImageAnchor(0.5f, 1.0f)
                _mvMap!!.addPOIItem(poiItem)
            }

            SyLog.error("target id:$_showTargetId")
            if (_showTargetId != -1) {
                val selectedItem = _mvMap!!.findPOIItemByTag(_showTargetId)
                if (selectedItem != null) {
                    _mvMap!!.setZoomLevel(4, false)
                    _mvMap!!.selectPOIItem(selectedItem, true)
                    selectedShopId = _showTargetId
                }
            }
        }
        // The target is consumed on every path, so a later redraw does not jump to it again.
        _showTargetId = -1
    }

    /**
     * Measures the diagonal between the map's top-left and bottom-right screen points and
     * truncates it to whole kilometres. Example: a 3500 m diagonal gives 3500/1000 = 3. Returns 0
     * when no map exists.
     */
    override val mapDistance: Long get() {
        if (_mvMap == null)
            return 0
        val w = _mvMap!!.width
        val h = _mvMap!!.height

        val leftTop = MapPoint.mapPointWithScreenLocation(0.0, 0.0).mapPointGeoCoord
        val rightBottom =
            MapPoint.mapPointWithScreenLocation(w.toDouble(), h.toDouble()).mapPointGeoCoord
        val results = FloatArray(3)
        Location.distanceBetween(
            leftTop.latitude, leftTop.longitude, rightBottom.latitude,
            rightBottom.longitude, results
        )
        val meter = results[0]
        val distanceKm = meter.toLong() / 1000
        SyLog.error("distance:" + meter + "(m), " + distanceKm + "(km)")
        return distanceKm
    }

    /**
     * The map's centre point, not the device position; without a map it returns a default LatLng.
     */
    override val mapLocation: LatLng get() {
        return if (_mvMap != null) {
            val mapCenterPoint = _mvMap!!.mapCenterPoint
            LatLng(mapCenterPoint)
        } else LatLng()
    }

    override val mapZoomLevel: Float get() {
        return if (_mvMap == null)
            0f
        else _mvMap!!.zoomLevel.toFloat()
    }

    /**
     * Returns the map centre, as mapLocation does.
     */
    override val myLocation: LatLng? get() {
        return mapLocation
    }

    /**
     * True only if the map engine's native library loads and the application reports isKorea. Any
     * load failure or exception yields false.
     */
    public override val isLocationAvailable: Boolean get() {
        //only check daum api
        var checkOK = false
        try {
            System.loadLibrary("DaumMapEngineApi")
            checkOK = MyApplication.instance.isKorea
        } catch (e: UnsatisfiedLinkError) {
        } catch (e: Exception) {
        }

        return checkOK
    }

    /**
     * Has three branches. With no shops yet, it loads them once the first call is finished and a
     * map exists, using the same zoom rule as checkZoomAndUpdate. With a positive target id, it
     * shows that shop. Otherwise it geocodes the centre and redraws the existing markers.
     */
    override fun showAddressView() {
        super.showAddressView()

        if (!_fragment.isMapSupported)
            return

        if (shopInfoArray.size() == 0) {
            //최초 항목 요청
            if (_isFinishFirstCall && _mvMap != null) {
                if (_mvMap!!.zoomLevel > 7) {
                    _tvCurrMapAddress.setText(R.string.find_shop_fm__msg_map_recommend_zoomin)
                    clearShops()
                } else {
                    startGeoCoding(mapLocation)
                    requestShopList()
                }
            }
        } else if (shopInfoArray.size() > 0 && _showTargetId > 0) {
            showShopMarkers()
        } else if (_mvMap != null) {
            //위치 이동에 따른 표시
            startGeoCoding(mapLocation)
            onShopsUpdated()
        }
    }

    override fun hideAddressViews() {
        super.hideAddressViews()
        // Hiding the address views also ends tracking and any pending reverse geocode.
        stopLocationTracking()
        cancelGeoTask()
    }

    override fun moveToPosition(loc: LatLng?) {
        // Does nothing without a map; a null loc throws through the non-null assertion.
        val map = _mvMap ?: return
        map.setMapCenterPoint(loc!!.toMapPoint(), false)
    }

    override fun initViews(ss: Bundle?) {
        super.initViews(ss)

        val activity = _fragment.requireActivity()
        //retrieve key from app
        try {
            val appInfoApp: ApplicationInfo?
            val packageName = activity.packageName
            val packageManager = activity.packageManager
            appInfoApp = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            if (appInfoApp.metaData != null) {
                // Missing meta-data leaves kakaoAppKey null, and any failure is only logged.
                kakaoAppKey = appInfoApp.metaData.getString("com.kakao.sdk.AppKey")
            }

        } catch (e: Exception) {
            SyLog.error("Caught non-fatal exception while retrieving apiKey: $e")
        }

        //my location button
        val displayMetrics = _context.resources.displayMetrics
        // The buttons are 40 dp with a 5 dp margin; at density 3.0 this gives 40*3+0.5=120.5, so
        // 120 px, and a 15 px margin.
        val btnSize = (40f * displayMetrics.density + 0.5f).toInt()
        val margin = (5f * displayMetrics.density + 0.5f).toInt()

        val myLocButton = Button(_context)
        myLocButton.id = R.id.search_shop__btn_my_location
        myLocButton.text = ""
        myLocButton.setBackgroundResource(R.drawable.find_shop_fm__btn_my_location)
        val locParams = RelativeLayout.LayoutParams(btnSize, btnSize)
        locParams.topMargin = margin
        locParams.rightMargin = margin
        locParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        locParams.addRule(RelativeLayout.BELOW, _tvCurrMapAddress.id)
        addView(myLocButton, locParams)

        myLocButton.setOnClickListener(myLocationClickListener)

        //map mode button
        val mapModeButton = Button(_context)
        mapModeButton.id = R.id.search_shop__btn_map_mode
        mapModeButton.text = ""
        mapModeButton.setBackgroundResource(R.drawable.find_shop_fm__btn_map_mode)
        val modeParams = RelativeLayout.LayoutParams(btnSize, btnSize)
        modeParams.rightMargin = margin
        // Example at density 3.0: 120+15+15=150 px from the top. This places the mode button one
        // margin below the location button, which ends at 15+120=135 px.
        modeParams.topMargin = btnSize + (margin + margin)
        modeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        modeParams.addRule(RelativeLayout.BELOW, _tvCurrMapAddress.id)
        addView(mapModeButton, modeParams)

        mapModeButton.setOnClickListener(mapModeClickListener)
    }

    //***************************************************************************
    //onResume
    //**************************************************************************
    public override fun onResumeMap() {
        if (_mlMap != null)
            return
        _mlMap = null
        _mvMap = null
    }

    public override fun onPauseMap() {
        if (_mvMap != null) {
            // While paused, tile images the SDK is not using are released.
            _mvMap!!.releaseUnusedMapTileImageResources()
        }
    }

    override fun onDestroyMap() {
        // Tracking is stopped before cancelTasks, because cancelTasks removes the map and nulls
        // _mvMap, after which the SDK tracking could not be switched off.
        stopLocationTracking()
        cancelTasks()
    }

    override fun cancelTasks() {
        super.cancelTasks()
        // Removing the map here means the next createMapView builds a new MapView, since that
        // method returns early only while _mvMap is set.
        if (_mlMap != null) {
            removeView(_mlMap)
            _mlMap = null
            _mvMap = null
        }
    }

    override fun onFirstMapLoad() {
        // Either coarse or fine permission is enough to count as permitted here.
        locationPermitted = (ContextCompat.checkSelfPermission(
            _context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(
            _context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED)

        if (!_fragment.isMapSupported) {
            showMapNotSupportedView()
            return
        }

        // On the first load without permission, the map is built only after the prompt answers,
        // and the grey wait overlay covers the area in the meantime.
        if (mapState == -1 && !locationPermitted) {
            //Permission check first
            setWaitOverlayVisible(true)
            _fragment.requestPermissions(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                object : ShopSearchFragment.PermissionListener2 {
                    override fun onPermissionResult(
                        granted: Boolean,
                        grantedPermissionSet: Set<String>,
                        deniedPermissionSet: Set<String>?
                    ) {
                        // The map is created whatever the answer. locationPermitted is updated
                        // after creation, and showAddressView then loads shops if possible.
                        createMapView()
                        locationPermitted = granted
                        showAddressView()
                    }
                })
            //Permission callback will create map.
            return
        }
        createMapView()
        showAddressView()
    }

    //*************************************************************************************************************
    //callout view
    //*************************************************************************************************************
    private inner class ShopCalloutAdapter : CalloutBalloonAdapter {

        /**
         * A fresh view is inflated for each balloon and filled from the marker's ShopInfo.
         */
        override fun getCalloutBalloon(poiItem: MapPOIItem?): View {
            val calloutView = _fragment.layoutInflater.inflate(
                R.layout.find_shop_fm__mmiw_shop_nmap,
                null
            )
            val prefixIcon = calloutView.findViewById<ImageView>(R.id.find_shop_fm__iv_callout_system)
            val nameView = calloutView.findViewById<TextView>(R.id.find_shop__tv_shop_name)
            val addressView = calloutView.findViewById<TextView>(R.id.find_shop__tv_shop_address)
            val roomView = calloutView.findViewById<TextView>(R.id.find_shop__tv_shop_room_count)
            val phoneView = calloutView.findViewById<ImageView>(R.id.find_shop__iv_detail_info)

            val asyncShopInfo = poiItem!!.userObject as ShopInfo

            // The image level picks the icon variant for the lowest flag of the shop that matches
            // the current view option.
            prefixIcon.setImageLevel(asyncShopInfo.getLowestMatchingFlag(_fragment.viewOption))
            nameView.text = asyncShopInfo.getName()

            addressView.text = asyncShopInfo.getAddressLine()

            roomView.text = String.format(
                _fragment.resources
                    .getString(R.string.find_shop_fm__format_room_count),
                asyncShopInfo.getRoom()
            )

            val activity = _fragment.requireActivity()
            // The tap asks for CALL_PHONE each time and dials the shop's number only if the
            // permission is granted.
            phoneView.setOnClickListener {
                _fragment.requestPermissions(
                    arrayOf(Manifest.permission.CALL_PHONE),
                    object : ShopSearchFragment.PermissionListener2 {
                        override fun onPermissionResult(
                            granted: Boolean,
                            grantedPermissionSet: Set<String>,
                            deniedPermissionSet: Set<String>?
                        ) {
                            if (granted) {
                                val activity = _fragment.requireActivity()
                                DeviceHelper.dialNumber(
                                    activity, asyncShopInfo.getTel(),
                                    R.string.etc__msg_not_support_phone_call
                                )
                            }
                        }
                    }
                )
            }

            // The icon shows as enabled only when the device has a dialer and the shop has a
            // non-blank number.
            if (DeviceHelper.hasDialer(activity) && !asyncShopInfo.getTel().isBlank()) {
                phoneView.setImageResource(R.drawable.find_shop_fm__mmiw_phone_call)
            } else {
                phoneView.setImageResource(R.drawable.find_shop_fm__mmiw_phone_call_disable)
            }
            return calloutView
        }

        /**
         * Returning null leaves the SDK to decide how a pressed balloon looks.
         */
        override fun getPressedCalloutBalloon(poiItem: MapPOIItem?): View? {
            return null
        }
    }
}
