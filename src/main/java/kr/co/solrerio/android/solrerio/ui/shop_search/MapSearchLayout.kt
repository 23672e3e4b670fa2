/*
 * Provides the map screen's shared layout and search logic as an abstract RelativeLayout. Concrete
 * subclasses supply the map through the abstract position, zoom, distance and lifecycle members,
 * while this class adds two overlapping top bars, runs reverse geocoding for the address bar and
 * runs shop searches for the visible area. A search starts in requestShopList and its result comes
 * back through _olFinishShopList into shopInfoArray. The fragment's keyword list is then
 * refreshed, and onShopsUpdated runs only while the address bar is showing. initViews must run
 * before anything touches the two lateinit TextViews.
 */
package kr.co.solrerio.android.solrerio.ui.shop_search

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import app.common2.EtcOptions
import app.download.ReverseGeocodeTask
import app.download.ShopSearchTask
import kr.co.solrerio.android.solrerio.AppConfig
import kr.co.solrerio.android.solrerio.R
import app.model.LatLng
import app.shop.ShopInfoArray
import app.core.SyLog

abstract class MapSearchLayout(
    context: Context,
    fragment: ShopSearchFragment
) : RelativeLayout(context) {
    protected lateinit var _fragment: ShopSearchFragment

    protected lateinit var _tvCurrMapAddress: TextView

    protected lateinit var _tvFindMap: TextView

    protected var _geoTask: ReverseGeocodeTask? = null
    private var presetPositions: Array<LatLng>? = null
    private var presetIndex = 0

    /**
     * Computed once, on first read (initViews forces that read), so later changes to the prompt
     * flag or AppConfig do not change it; true only when the subclass reports location available,
     * the prompt has not been shown in this process and AppConfig is not initialized.
     */
    val shouldRequestLocation: Boolean by lazy {
        isLocationAvailable && !isLocationPromptShown() && !AppConfig.isInitialized()
    }

    protected var _mapShopListTask: ShopSearchTask? = null

    var shopInfoArray = ShopInfoArray()
        protected set

    protected var _mapMarkerWidth = 0

    protected var _isFinishFirstCall = false

    protected var _context: Context = context

    /**
     * Clears _geoTask before writing the address, so cancelGeoTask no longer targets the finished
     * task; a null result blanks the bar.
     */
    protected var _olGeoCoderFinish: ReverseGeocodeTask.GeocodeCallback = object : ReverseGeocodeTask.GeocodeCallback {
        override fun onResolved(
            task: ReverseGeocodeTask,
            result: String?) {
            _geoTask = null
            _tvCurrMapAddress.text = result ?: ""
        }
    }

    /**
     * Drops the finished task so the next requestShopList starts a new search instead of checking
     * it; a null result becomes an empty array.
     */
    protected var _olFinishShopList: ShopSearchTask.SearchListener = object : ShopSearchTask.SearchListener {
        override fun onSearchResult(
            task: ShopSearchTask,
            shopInfoArray: ShopInfoArray?) {
            _mapShopListTask = null
            if (!_isFinishFirstCall) {
                _isFinishFirstCall = true
            }
            this@MapSearchLayout.shopInfoArray = shopInfoArray ?: ShopInfoArray()
            _fragment.refreshKeywordList()
            if (isCurrMapAddressVisible) {
                onShopsUpdated()
            }
        }
    }

    open fun initViews(savedInstanceState: Bundle?) {

        setBackgroundColor(Color.WHITE)

        var tp: RelativeLayout.LayoutParams? = null
        val d = _context.getResources().getDisplayMetrics()
        // Converts 24dp to pixels with rounding, e.g. density 2.0 gives 48.5, which truncates to
        // 48 px; both bars use this height.
        val height = (24 * d.density + 0.5f).toInt()
        _tvCurrMapAddress = TextView(_context)
        _tvCurrMapAddress.id = R.id.search_shop__v_map_address
        _tvCurrMapAddress.gravity = Gravity.CENTER
        _tvCurrMapAddress.setSingleLine(true)
        _tvCurrMapAddress.setBackgroundColor(-0x989285)
        _tvCurrMapAddress.setTextColor(Color.WHITE)
        _tvCurrMapAddress.setTextSize(14.0f)
        tp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height)
        // Both bars align to the parent top and overlap, so showAddressView and hideAddressViews
        // decide which one, if any, is visible.
        tp.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        _tvCurrMapAddress.setLayoutParams(tp)
        addView(_tvCurrMapAddress)
        _tvFindMap = TextView(_context)
        _tvFindMap.id = R.id.search_shop__v_find_location
        _tvFindMap.gravity = Gravity.CENTER
        _tvFindMap.setSingleLine(true)
        _tvFindMap.setBackgroundColor(-0x989285)
        _tvFindMap.setTextColor(Color.WHITE)
        _tvFindMap.setTextSize(14.0f)
        tp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height)
        tp.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        _tvFindMap.setLayoutParams(tp)
        _tvFindMap.setText(R.string.find_shop_fm__msg_find_my_posiiton)
        addView(_tvFindMap)
        // evaluates the lazy location check once the views exist
        shouldRequestLocation
    }

    protected abstract val isLocationAvailable: Boolean

    /**
     * Cancels with interruption and clears the reference; with no task running it does nothing.
     */
    fun cancelGeoTask() {
        if (_geoTask != null) {
            _geoTask!!.cancel(true)
            _geoTask = null
        }
    }

    protected fun cancelMapShopListTask() {
        if (_mapShopListTask != null) {
            _mapShopListTask!!.cancel(true)
            _mapShopListTask = null
        }
    }

    open fun showAddressView() {
        _tvCurrMapAddress.text = ""
        _tvCurrMapAddress.setVisibility(View.VISIBLE)
        _tvFindMap.setVisibility(View.INVISIBLE)
    }

    open fun hideAddressViews() {
        _tvCurrMapAddress.setVisibility(View.INVISIBLE)
        _tvFindMap.setVisibility(View.INVISIBLE)
        cancelGeoTask()
    }

    val _oclChangeNextLocation =
        View.OnClickListener { v -> onChangeNextLocation(v) }
    val _oclRequest = View.OnClickListener { v -> onRequestClick(v) }


    // cycles the map through a fixed set of preset positions
    private fun onChangeNextLocation(view: View) {
        // The presets are built on the first click only, which is also the only time the index is
        // reset.
        if (presetPositions == null) {
            presetIndex = 0
            presetPositions = arrayOf(
                LatLng(37.54922262, 127.03889586),
                LatLng(37.34882768, 127.05003038),
                LatLng(36.83971392, 127.13888995)
            )
        }
        // Wraps the index before use: after the third preset the index is 3, and 3 % 3 gives 0, so
        // the cycle restarts at the first position.
        presetIndex %= presetPositions!!.size
        val pos: LatLng? = presetPositions!![presetIndex]
        moveToPosition(pos)
        ++presetIndex
    }

    /**
     * requestShopList returns at once while the camera flag is enabled, so the flag is turned off
     * around the call to let this button force a search, then turned back on.
     */
    private fun onRequestClick(view: View) {
        val config = AppConfig
        config.setCameraEnabled(false)
        requestShopList()
        config.setCameraEnabled(true)
    }

    private fun onLocationSettingsClick(dialog: DialogInterface?, which: Int) {
        _fragment.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    protected var _showTargetId = -1
    val isCurrMapAddressVisible: Boolean
        get() = _tvCurrMapAddress.getVisibility() == View.VISIBLE

    fun setBusinessArrayWithTarget(
        value: ShopInfoArray?,
        targetId: Int
    ) {
        // Null and empty input both leave an empty ShopInfoArray rather than null.
        if (value == null || value.size() == 0) {
            shopInfoArray = ShopInfoArray()
        } else {
            shopInfoArray = ShopInfoArray(value)
        }
        _showTargetId = targetId
    }

    protected val firstDefaultPosition: LatLng
        get() = EtcOptions.getInstance().getCenter()

    abstract val mapLocation: LatLng

    abstract val mapZoomLevel: Float

    abstract val mapDistance: Long

    /**
     * Skips entirely while the camera flag is enabled. A running search is kept unless its
     * shouldRefresh accepts the new position and zoom; in that case it is cancelled and replaced.
     */
    protected fun requestShopList() {
        val config = AppConfig
        if (config.isCameraEnabled()) {
            return
        }
        val distance = mapDistance
        val zoom = mapZoomLevel
        val position = mapLocation
        if (_mapShopListTask != null) {
            if (_mapShopListTask!!.shouldRefresh(position, zoom)) {
                _mapShopListTask!!.cancel(true)
            } else {
                SyLog.debug("no new request")
                return
            }
        }
        val param = ShopSearchTask.SearchParams(
            1, "", position, distance,
            1
        )
        _mapShopListTask = ShopSearchTask(_context, false)
        _mapShopListTask!!.setLocation(position, zoom, distance)
        _mapShopListTask!!.setListener(_olFinishShopList)
        _mapShopListTask!!.executeSerial(param)
    }

    /**
     * A null target is ignored. Any running geocode is cancelled and replaced first, and the
     * center saved afterwards is read from mapLocation, not from target.
     */
    fun startGeoCoding(target: LatLng?) {
        if (target == null) {
            return
        }
        cancelGeoTask()
        _geoTask = ReverseGeocodeTask(target)
        _geoTask!!.setCallback(_olGeoCoderFinish)
        _geoTask!!.executeSerial()
        saveLastMapCenter()
    }

    /**
     * Stores the current center in EtcOptions and persists it; firstDefaultPosition reads the same
     * stored center back.
     */
    protected fun saveLastMapCenter() {
        EtcOptions.getInstance().setCenter(mapLocation)
        EtcOptions.getInstance().savePreferences()
    }

    abstract fun moveToPosition(destination: LatLng?)

    abstract fun onFirstMapLoad()
    abstract fun onResumeMap()
    abstract fun onPauseMap()
    abstract fun onDestroyMap()

    abstract val myLocation: LatLng?

    open fun cancelTasks() {
        cancelGeoTask()
        cancelMapShopListTask()
    }

    abstract fun onShopsUpdated()
    /**
     * Returns false without a dialog when neither coarse nor fine permission is granted; either
     * one is enough. A provider check that throws counts as disabled. Only when both providers are
     * off does it return false and, if showMessage is set, offer the system location settings.
     */
    protected fun checkLocationEnable(showMessage: Boolean): Boolean {
        var ret = true
        val hasCaorsePermission: Int =
            ContextCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (hasCaorsePermission != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false
        }
        val locationManager: LocationManager = _context
            .getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var isGpsProviderEnabled = false
        var isNetworkProviderEnabled = false
        try {
            isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (ex: Exception) {
            isGpsProviderEnabled = false
            ex.printStackTrace()
        }
        try {
            isNetworkProviderEnabled =
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        if (!isGpsProviderEnabled && !isNetworkProviderEnabled) {
            ret = false
            if (showMessage) {
                val dlgAlert = AlertDialog.Builder(_context)
                dlgAlert.setTitle(R.string.find_shop_fm__title_location_service)
                dlgAlert.setMessage(R.string.find_shop_fm__msg_location_service)
                dlgAlert.setPositiveButton(R.string.find_shop_fm__btn_setup_location_service) {
                        dialog, which -> onLocationSettingsClick(dialog, which)
                }
                dlgAlert.setNegativeButton(R.string.etc__cancel, null)
                dlgAlert.setOnCancelListener(null)
                dlgAlert.show()
            }
        }
        return ret
    }

    companion object {
        /**
         * Lives in the companion, so one flag is shared by every instance for the life of the
         * process and feeds shouldRequestLocation.
         */
        private var locationPromptShown = false
        fun isLocationPromptShown(): Boolean {
            return locationPromptShown
        }

        fun setLocationPromptShown(value: Boolean) {
            locationPromptShown = value
        }
    }

    init {
        // Runs after the property initializers above; the listeners read _fragment only when they
        // are called, by which time it is set.
        this._fragment = fragment
    }
}
