// Stand-in for the Daum (Kakao) map SDK's MapLayout (net.daum.mf.map.api is not served by any
// registry): the layout that holds a MapView.
package net.daum.mf.map.api

import android.app.Activity
import android.widget.FrameLayout

class MapLayout(activity: Activity?) : FrameLayout(activity) {
    val mapView = MapView(activity)

    init {
        addView(mapView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}
