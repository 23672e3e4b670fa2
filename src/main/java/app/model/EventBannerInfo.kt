/*
 * Holds an event banner's open and close times, image and link URLs and local file details, and
 * tests whether it is valid at a given moment.
 */
package app.model

data class EventBannerInfo(
    var eventId: Long = 0,
    var openTimeMs: Long = 0,
    var closeTimeMs: Long = 0,
    var bannerImgUrl: String = "",
    var clickLinkUrl: String = "",
    var fileHash: String = "",
    var localFileName: String = "",
    var localFilePath: String = ""
) {
    fun isValidAt(timeMs: Long): Boolean {
        // Both time bounds are inclusive.
        return timeMs >= openTimeMs &&
                timeMs <= closeTimeMs &&
                bannerImgUrl.isNotBlank() &&
                fileHash.isNotBlank()
    }
}
