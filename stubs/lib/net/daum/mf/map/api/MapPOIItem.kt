// Stand-in for the Daum (Kakao) map SDK's MapPOIItem (net.daum.mf.map.api is not served by any
// registry): a marker's data, kept by MapView.
package net.daum.mf.map.api

class MapPOIItem {
    enum class MarkerType { BluePin, CustomImage }
    enum class CalloutBalloonButtonType { MainButton }

    var itemName: String? = null
    var tag = 0
    var mapPoint: MapPoint? = null
    var userObject: Any? = null
    var markerType = MarkerType.BluePin
    var customImageResourceId = 0
    var isCustomImageAutoscale = true
    var customImageAnchorX = 0.5f
        private set
    var customImageAnchorY = 1.0f
        private set

    fun setCustomImageAnchor(x: Float, y: Float) {
        customImageAnchorX = x
        customImageAnchorY = y
    }
}
