package kr.co.solrerio.android.solrerio.ui.shop_search

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.FrameLayout
import app.base2.CachedViewFragment
import app.common.PermissionDialogFactory
import app.model.LatLng
import app.shop.ShopInfo
import app.util.PermissionChecker
import kr.co.solrerio.android.solrerio.R

/**
 * Shop search screen: the keyword bar over either the map part or the result list. With a
 * selectListener (SelectShopActivity) a picked shop is handed back; without one (the main tab) a
 * picked shop is shown on the other view.
 */
class ShopSearchFragment(private val selectListener: ShopSelectListener? = null) : CachedViewFragment() {
    interface ShopSelectListener {
        fun onShopSelected(shop: ShopInfo)
    }

    interface PermissionListener2 {
        fun onPermissionResult(result: Boolean, grantedPermissionSet: Set<String>, deniedPermissionSet: Set<String>?)
    }

    private lateinit var keywordView: AutoCompleteTextView
    private lateinit var modeButton: Button
    private lateinit var listView: ShopSearchView
    private lateinit var mapPart: MapSearchLayout
    private var permissionChecker: PermissionChecker? = null
    private var active = false

    var isMapSupported = false
        private set

    /** 0: shops around the map centre, 1: keyword search. */
    var searchMode = 0
        private set

    /** System-type bits shown on the map, chosen in the options popup. */
    var viewOption: Byte = ShopInfo.ALL_SYSTEM_FLAGS
        private set

    val keyword: String get() = keywordView.text.toString()
    val myLocation: LatLng? get() = mapPart.myLocation
    val mapLocation: LatLng get() = mapPart.mapLocation
    val mapDistance: Long get() = mapPart.mapDistance

    fun setKeyword(value: String) {
        keywordView.setText(value)
        keywordView.setSelection(value.length)
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ViewGroup {
        val activity = requireActivity()
        val root = inflater.inflate(R.layout.find_shop_fm__main, container, false) as ViewGroup
        keywordView = root.findViewById(R.id.find_shop_fm__et_keyword)
        keywordView.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) search(firstPage = true, fromUser = true)
            true
        }
        root.findViewById<View>(R.id.find_shop_fm__btn_search).setOnClickListener { search(firstPage = true, fromUser = true) }
        modeButton = root.findViewById(R.id.find_shop_fm__btn_view_mode)
        modeButton.setOnClickListener { if (listView.isResultShown()) showMap() else showList() }
        root.findViewById<View>(R.id.find_shop_fm__btn_view_option).setOnClickListener { v -> showOptions(v) }

        // The map part is chosen once: the map where its engine and setting allow it, the stub part
        // otherwise.
        val map = ShopSearchMap(activity, this)
        isMapSupported = map.isLocationAvailable
        mapPart = if (isMapSupported) map else StubMapPart(activity, this)
        mapPart.initViews(savedInstanceState)
        listView = ShopSearchView(activity, this)
        val content = root.findViewById<FrameLayout>(R.id.find_shop_fm__vg_content)
        val match = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        content.addView(mapPart, match)
        content.addView(listView, match)
        if (isMapSupported) {
            listView.hide()
        } else {
            mapPart.visibility = View.GONE
            modeButton.visibility = View.GONE
        }
        return root
    }

    /** Called when the screen becomes visible (see CachedViewFragment). */
    override fun hide() {
        super.hide()
        if (active || !::listView.isInitialized) return
        active = true
        permissionChecker?.checkOnResume2()
        mapPart.onResumeMap()
        if (listView.isResultShown()) listView.show() else showMap()
    }

    /** Called when the screen goes to the background. */
    override fun show() {
        super.show()
        handlePause()
    }

    fun handlePause() {
        if (!active) return
        active = false
        permissionChecker?.checkOnPause2()
        mapPart.cancelTasks()
        mapPart.onPauseMap()
    }

    override fun onDestroy() {
        if (::mapPart.isInitialized) mapPart.onDestroyMap()
        super.onDestroy()
    }

    private fun showMap() {
        if (!isMapSupported) return
        listView.hide()
        mapPart.visibility = View.VISIBLE
        modeButton.setText(R.string.find_shop_fm__btn_show_list)
        mapPart.onFirstMapLoad()
    }

    private fun showList() {
        if (!listView.isResultShown()) {
            mapPart.hideAddressViews()
            listView.show()
            modeButton.setText(R.string.find_shop_fm__btn_show_map)
        }
    }

    /**
     * firstPage starts a new search from the bar and shows the list; otherwise the list searches
     * again with its criteria, appending the next page when the user asked for more.
     */
    fun search(firstPage: Boolean, fromUser: Boolean) {
        if (firstPage) {
            hideKeyboard()
            searchMode = if (keyword.isBlank()) 0 else 1
            showList()
        }
        listView.search(fromUser && !firstPage)
    }

    fun selectShop(fromMap: Boolean, shop: ShopInfo) {
        if (selectListener != null) {
            selectListener.onShopSelected(shop)
            return
        }
        val location = shop.getLocation() ?: return
        if (fromMap) {
            // A callout opens the list of shops around the tapped one.
            listView.setCriteria(location, shop.getId().toLong())
            showList()
            listView.search(false)
        } else if (isMapSupported) {
            mapPart.setBusinessArrayWithTarget(listView.data, shop.getId())
            mapPart.moveToPosition(location)
            showMap()
        }
    }

    fun requestPermissions(permissions: Array<String>, listener: PermissionListener2) {
        permissionChecker = PermissionDialogFactory.createPermissionDialog(requireActivity(), permissions,
            object : PermissionChecker.PermissionCallback {
                override fun onCheckFinished(isAllGranted: Boolean, grantedPermissions: Set<String>, deniedPermissions: Set<String>) {
                    permissionChecker = null
                    listener.onPermissionResult(isAllGranted, grantedPermissions, deniedPermissions)
                }
            })
        permissionChecker?.check2()
    }

    /** The keyword bar suggests the names of the shops the map found last. */
    fun refreshKeywordList() {
        val shops = mapPart.shopInfoArray
        val names = (0 until shops.size()).map { shops.getShopAt(it).getName() }.distinct()
        keywordView.setAdapter(ArrayAdapter(requireContext(), android.R.layout.simple_dropdown_item_1line, names))
    }

    private fun showOptions(anchor: View) {
        val adapter = ShopOptionAdapter(requireContext(), viewOption)
        ShopOptionAdapter.createPopup(requireContext(), adapter).apply {
            setOnDismissListener {
                viewOption = adapter.filterMask
                mapPart.onShopsUpdated()
            }
            showAsDropDown(anchor)
        }
    }

    private fun hideKeyboard() {
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(keywordView.windowToken, 0)
        keywordView.dismissDropDown()
    }
}
