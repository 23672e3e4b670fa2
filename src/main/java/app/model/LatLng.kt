/*
 * Stores a latitude and longitude pair that outside code can set only through constructors, and
 * converts to and from the map library's MapPoint.
 */
package app.model

import java.util.Locale

import net.daum.mf.map.api.MapPoint

class LatLng {
    var latitude = 35.907757
        private set
    var longitude = 127.766922
        private set

    constructor() {}
    constructor(latitude: Double, longitude: Double) {
        this.latitude = latitude
        this.longitude = longitude
    }

    /**
     * A null source leaves the default coordinates in place.
     */
    constructor(lat_lng: LatLng?) {
        if (lat_lng != null) {
            latitude = lat_lng.latitude
            longitude = lat_lng.longitude
        }
    }

    constructor(pt: MapPoint?) {
        if (pt != null) {
            val geo_coord = pt.mapPointGeoCoord
            latitude = geo_coord.latitude
            longitude = geo_coord.longitude
        }
    }

    fun toMapPoint(): MapPoint {
        return MapPoint.mapPointWithGeoCoord(latitude, longitude)
    }

    override fun toString(): String {
        // Locale.US keeps the decimal separator a dot, and eight decimals are printed.
        return String.format(Locale.US, "lat=%.8f, lng=%.8f", latitude, longitude)
    }
}
