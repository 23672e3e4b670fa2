/*
 * Gives MapSearchLayout's interface but shows no map. It reports zero distance and zoom, a default
 * LatLng and no location, marks location as unavailable, and ignores every lifecycle, move and
 * shop-update call.
 */
package kr.co.solrerio.android.solrerio.ui.shop_search

import android.content.Context
import app.model.LatLng

internal class StubMapPart(context: Context, fragment: ShopSearchFragment) : MapSearchLayout(context, fragment) {
    override val mapDistance: Long
        get() = 0

    override val myLocation: LatLng?
        get() = null

    override val mapZoomLevel: Float
        get() = 0f

    override val mapLocation: LatLng
        get() = LatLng()

    override val isLocationAvailable: Boolean
        get() = false

    override fun onResumeMap() {}
    override fun onPauseMap() {}
    override fun onFirstMapLoad() {}
    override fun moveToPosition(destination: LatLng?) {}
    override fun onShopsUpdated() {}
    override fun onDestroyMap() {}
}
