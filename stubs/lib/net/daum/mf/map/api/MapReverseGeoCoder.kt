// Stand-in for the Daum (Kakao) map SDK's MapReverseGeoCoder (net.daum.mf.map.api is not served by
// any registry): ShopSearchMap only declares a field of this type (its addresses come from
// app.download.ReverseGeocodeTask), so the type is all that is needed.
package net.daum.mf.map.api

class MapReverseGeoCoder private constructor()
