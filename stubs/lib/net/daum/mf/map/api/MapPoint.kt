// Stand-in for the Daum (Kakao) map SDK's MapPoint (net.daum.mf.map.api is not served by any
// registry): a WGS84 point; a screen location is read on the map on screen (MapView.current).
package net.daum.mf.map.api

class MapPoint private constructor(private val latitude: Double, private val longitude: Double) {
    class GeoCoordinate(@JvmField val latitude: Double, @JvmField val longitude: Double)

    val mapPointGeoCoord: GeoCoordinate
        get() = GeoCoordinate(latitude, longitude)

    override fun toString() = "MapPoint($latitude, $longitude)"

    companion object {
        fun mapPointWithGeoCoord(latitude: Double, longitude: Double) = MapPoint(latitude, longitude)

        fun mapPointWithScreenLocation(x: Double, y: Double): MapPoint =
            checkNotNull(MapView.current) { "no map view" }.pointAtScreen(x, y)
    }
}
