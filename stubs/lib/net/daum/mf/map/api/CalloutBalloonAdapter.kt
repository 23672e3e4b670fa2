// Stand-in for the Daum (Kakao) map SDK's CalloutBalloonAdapter (net.daum.mf.map.api is not served
// by any registry): makes the balloon that MapView shows over a selected marker.
package net.daum.mf.map.api

import android.view.View

interface CalloutBalloonAdapter {
    fun getCalloutBalloon(poiItem: MapPOIItem?): View?
    fun getPressedCalloutBalloon(poiItem: MapPOIItem?): View?
}
