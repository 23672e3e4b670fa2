// Stand-in for the file picker's Configurations (com.jaiselrahman:filepicker is not served by any
// registry): what the loader lists (folder, suffixes, kinds) and how the gallery selects.
package com.jaiselrahman.filepicker.config

import com.jaiselrahman.filepicker.model.MediaFile

/**
 * In this stub single-click selection is always on, nothing comes preselected, the image size is
 * 0, the spans are 3 and 5, and image capture stays off, with no Builder setter for any of them,
 * unlike the library's Builder, which sets each one.
 */
class Configurations private constructor(b: Builder) {
    val rootPath: String? = b.rootPath
    val suffixes: List<String> = b.suffixes
    val isShowImages = b.showImages
    val isShowVideos = b.showVideos
    val isShowFiles = b.showFiles
    val isSkipZeroSizeFiles = b.skipZeroSizeFiles
    val isCheckPermission = b.checkPermission
    val isImageCaptureEnabled = b.imageCapture
    val isVideoCaptureEnabled = b.videoCapture
    val isSingleChoiceMode = b.singleChoiceMode
    val isSingleClickSelection = true
    val maxSelection = b.maxSelection
    val selectedMediaFiles: ArrayList<MediaFile>? = null
    val imageSize = 0
    val portraitSpanCount = 3
    val landscapeSpanCount = 5

    class Builder {
        internal var rootPath: String? = null
        internal var suffixes = emptyList<String>()
        internal var showImages = true
        internal var showVideos = true
        internal var showFiles = false
        internal var skipZeroSizeFiles = false
        internal var checkPermission = false
        internal var imageCapture = false
        internal var videoCapture = false
        internal var singleChoiceMode = false
        internal var maxSelection = -1

        fun setRootPath(path: String?) = apply { rootPath = path }
        fun setSuffixes(vararg suffixes: String) = apply { this.suffixes = suffixes.map { it.lowercase() } }
        fun setShowImages(show: Boolean) = apply { showImages = show }
        fun setShowVideos(show: Boolean) = apply { showVideos = show }
        fun setShowFiles(show: Boolean) = apply { showFiles = show }
        fun setSkipZeroSizeFiles(skip: Boolean) = apply { skipZeroSizeFiles = skip }
        fun setCheckPermission(check: Boolean) = apply { checkPermission = check }
        fun enableVideoCapture(enable: Boolean) = apply { videoCapture = enable }
        fun setSingleChoiceMode(single: Boolean) = apply { singleChoiceMode = single }
        fun setMaxSelection(max: Int) = apply { maxSelection = max }
        fun build() = Configurations(this)
    }
}
