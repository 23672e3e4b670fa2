/*
 * Robolectric tests cover ShopSearchFragment on MainActivity's second tab. The first test runs
 * without a map and checks keyword search, paging and calling a shop. The others run with the map
 * and check markers, the address, the map type, callout lists and system options. mapTab sets the
 * country code to KR, grants the location permissions and enables GPS before the tab is built,
 * then asserts that the map is supported. Results arrive from the local server later, so each
 * check waits on the list or the map with waitFor.
 */
package kr.co.solrerio.android.solrerio.ui.shop_search

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.ComponentName
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import app.friends.FriendsKit
import com.gun0912.tedpermission.TedPermissionActivity
import com.google.android.material.tabs.TabLayout
import kr.co.solrerio.android.solrerio.MyApplication
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.StartSupport.waitFor
import kr.co.solrerio.android.solrerio.ui.main.MainActivity
import net.daum.mf.map.api.MapPoint
import net.daum.mf.map.api.MapView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ShopSearchFragmentTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = FriendsKit.reset()

    private fun shopTab(): Pair<MainActivity, ShopSearchFragment> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Position 1 is the shop tab. Pausing, resuming and idling let the fragment attach before
        // it is looked up, and single() fails if the tab made no fragment or several.
        controller.get().findViewById<TabLayout>(R.id.main__tab_layout).getTabAt(1)!!.select()
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        return controller.get() to controller.get().supportFragmentManager.fragments.filterIsInstance<ShopSearchFragment>().single()
    }

    /**
     * Collects the shop names of the adapter's rows, leaving out the footer rows. Footers take the
     * last adapter positions, so subtracting them from the count works.
     */
    private fun ListView.names() = (0 until adapter.count - footerViewsCount).map {
        adapter.getView(it, null, this).findViewById<TextView>(R.id.find_shop__tv_shop_name).text.toString() }

    @Test
    fun searchesByKeywordLoadsMoreAndCallsTheShop() {
        val (main, fragment) = shopTab()
        assertFalse(fragment.isMapSupported)
        val list = main.findViewById<ListView>(R.id.find_shop_fm__lv_search_result)
        // no map: a search needs a keyword ("o" is in every shop's name or address)
        fragment.setKeyword("o")
        main.findViewById<View>(R.id.find_shop_fm__btn_search).performClick()
        // The first page holds 10 shops and a "more" footer. Clicking the footer loads the next
        // page, 12 shops in all, and the footer goes away when none are left.
        waitFor("the first page") { list.names().size == 10 }
        assertEquals(1, list.footerViewsCount)
        list.adapter.getView(list.adapter.count - 1, null, list).performClick()
        waitFor("the second page") { list.names().size == 12 }
        assertEquals(0, list.footerViewsCount)

        fragment.setKeyword("gangnam")
        main.findViewById<View>(R.id.find_shop_fm__btn_search).performClick()
        // A new search replaces the list instead of adding to it. searchMode is 1 after this
        // keyword search, while the callout lists below leave it at 0.
        waitFor("the keyword result") { list.names() == listOf("Solrerio Gangnam Golf") }
        assertEquals(1, fragment.searchMode)

        // A device that can call: the button asks for the permission and opens the dialer.
        val dialer = ComponentName("dialer", "dialer.Dialer")
        shadowOf(app.packageManager).addActivityIfNotPresent(dialer)
        shadowOf(app.packageManager).addIntentFilterForActivity(dialer, IntentFilter(Intent.ACTION_CALL).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("tel") })
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        list.adapter.getView(0, null, list).findViewById<View>(R.id.find_shop_fm__btn_call).performClick()
        // The call button starts the permission activity, and building it lets the grant be
        // reported. After idling, the app starts ACTION_DIAL with the shop's number.
        Robolectric.buildActivity(TedPermissionActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:02-555-0101", dial.dataString)
    }

    private fun mapTab(): Triple<MainActivity, ShopSearchFragment, MapView> {
        MyApplication.instance.updateCountryCode("KR")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val (main, fragment) = shopTab()
        assertTrue(fragment.isMapSupported)
        // MapView.current is the map the fragment has just created.
        val map = MapView.current!!
        // The map follows the first location fix, then asks for the shops and the address there.
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 37.54; longitude = 126.95 })
        // Polls until the map's centre latitude matches the simulated location to within 1e-6
        // degrees.
        waitFor("the fix") { Math.abs(map.mapCenterPoint.mapPointGeoCoord.latitude - 37.54) < 1e-6 }
        // Zoomed out to its widest shop view (about 6 km): Yeouido, Mapo and Jongno; Itaewon (506)
        // has no system, so it gets no marker.
        map.setZoomLevel(7, false)
        // Marker tags are shop ids. They are sorted so the order in which markers were added does
        // not matter.
        waitFor("the markers") { map.poiItems.map { it.tag }.sorted() == listOf(502, 503, 504) }
        return Triple(main, fragment, map)
    }

    @Test
    fun mapShowsShopsAddressCalloutAndMapType() {
        val (main, fragment, map) = mapTab()
        // The address view fills in once the lookup answers, and for this location the answer is
        // the unknown-place text.
        waitFor("the address") { main.findViewById<TextView>(R.id.search_shop__v_map_address).text.isNotEmpty() }
        assertEquals(app.getString(R.string.find_shop_fm__map_unknown_place), main.findViewById<TextView>(R.id.search_shop__v_map_address).text)

        main.findViewById<View>(R.id.search_shop__btn_map_mode).performClick()
        // The map-type button opens a MapTypeDialog. Choosing satellite and then closing the
        // dialog sets the map's type.
        val dialog = ShadowDialog.getLatestDialog() as MapTypeDialog
        dialog.findViewById<View>(R.id.find_shop_fm__btn_satellite_map_mode).performClick()
        dialog.findViewById<View>(R.id.find_shop_fm__iv_close_map_mode_dialog).performClick()
        assertEquals(MapView.MapType.Satellite, map.mapType)

        // The balloon of a marker opens the list of shops around it, nearest first.
        fun listAround(shop: Int): List<String> {
            val list = main.findViewById<ListView>(R.id.find_shop_fm__lv_search_result)
            val before = list.names()
            map.selectPOIItem(map.findPOIItemByTag(shop)!!, false)
            shadowOf(Looper.getMainLooper()).idle()
            map.touchCalloutBalloon()
            waitFor("the list") { list.isShown && list.names().isNotEmpty() && list.names() != before }
            return list.names()
        }
        assertEquals(listOf("Mapo Swing Park", "Yeouido Birdie Club"), listAround(503))
        assertEquals(0, fragment.searchMode)
        // The view-mode button is pressed between the two callouts. The list around 502 includes
        // Itaewon, which has no marker of its own.
        main.findViewById<View>(R.id.find_shop_fm__btn_view_mode).performClick()
        assertEquals(listOf("Solrerio Jongno Screen", "Itaewon Indoor Golf"), listAround(502))

        // Moved to Busan, the map shows the shop there.
        main.findViewById<View>(R.id.find_shop_fm__btn_view_mode).performClick()
        // Only the centre moves here, with no new location, and the markers reload for the new
        // area.
        map.setMapCenterPoint(MapPoint.mapPointWithGeoCoord(35.1577, 129.0594), false)
        waitFor("the marker in Busan") { map.poiItems.map { it.tag } == listOf(512) }
    }

    @Test
    fun systemOptionsFilterTheMarkers() {
        val (main, fragment, map) = mapTab()
        // The options button opens a popup whose list rows each hold a checkbox. Rows 0 and 5 are
        // clicked, and after dismissing, the fragment's viewOption is the byte 2.
        main.findViewById<View>(R.id.find_shop_fm__btn_view_option).performClick()
        val popup = shadowOf(app).latestPopupWindow
        val options = (popup.contentView as FrameLayout).getChildAt(0) as ListView
        fun check(row: Int) = options.adapter.getView(row, null, options).findViewById<AppCompatCheckBox>(R.id.find_shop_fm__cb_view_option).performClick()
        check(0)
        check(5)
        popup.dismiss()
        assertEquals(2.toByte(), fragment.viewOption)
        // the UltraVSN shop among them: Mapo (503)
        assertEquals(listOf(503), map.poiItems.map { it.tag })
        // A shop that passes the filter gets the marker image of its system.
        assertEquals(R.drawable.find_shop_fm__map_mark_ultra_vsn, map.findPOIItemByTag(503)!!.customImageResourceId)
    }
}
