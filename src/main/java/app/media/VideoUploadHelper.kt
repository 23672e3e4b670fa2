/*
 * Handles videos the user has picked: it builds dated upload folder paths, reads a file name and a
 * thumbnail from a file or content Uri, and checks a picker result before opening the swing
 * analysis screen. File Uris are read straight from disk by path, while content Uris go through
 * the content resolver of the application context. Thumbnails take a different route depending on
 * whether the device is Android 10 or later. The object holds no state, so its methods can be
 * called in any order.
 */
package app.media

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.provider.MediaStore
import android.util.Size
import app.common.UriHelper
import app.common.isContentUri
import app.common.isFileUri
import app.core.DeviceFeatures
import app.core.SyLog
import app.core.UiHelper
import java.io.File
import java.util.Calendar
import java.util.TimeZone
import kr.co.solrerio.android.solrerio.MyApplication
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.srau.SrauSwingAnalysisActivity

object VideoUploadHelper {

    /**
     * Builds the year and month in Asia/Seoul time as four digits, a slash and a two-digit month.
     * Calendar.MONTH counts from zero, so the +1 gives 1 to 12, and %02d pads single-digit months.
     */
    fun currentYearMonth(): String {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"))
        return "%d/%02d".format(calendar[Calendar.YEAR], calendar[Calendar.MONTH] + 1)
    }

    fun getPlayerMoviePath(pathRelativeToDate: String): String {
        // Only the length is checked: seven characters matches the year/month form from
        // currentYearMonth. Any other length, including an empty string, falls back to the current
        // Seoul month, and the characters themselves are not checked.
        return "/PlayerMovie/eGolfKing/" + if (pathRelativeToDate.length == 7) pathRelativeToDate else currentYearMonth()
    }

    fun getPlayerMovieMp4Path(pathRelativeToDate: String): String {
        // Uses the same seven-character rule as getPlayerMoviePath, under a different root folder.
        return "/PlayerMoviemp4/eGolfKing/" + if (pathRelativeToDate.length == 7) pathRelativeToDate else currentYearMonth()
    }

    /**
     * Returns the bare file name, or an empty string when the name can't be found or the scheme is
     * neither file nor content.
     */
    fun getVideoFileName(videoUri: Uri): String {
        if (videoUri.isFileUri()) {
            val videoPath = videoUri.path
            if (videoPath.isNullOrBlank()) {
                SyLog.debug("fail check video file name(file path is empty) {videoUri:$videoUri}")
                return ""
            }
            val videoFile = File(videoPath)
            if (!videoFile.exists()) {
                SyLog.debug("fail check video file name(file is not existed) {videoUri:$videoUri}")
                return ""
            }
            if (videoFile.isDirectory) {
                SyLog.debug("fail check video file name(file is directory) {videoUri:$videoUri}")
                return ""
            }
            return videoFile.name
        } else if (videoUri.isContentUri()) {
            val context = MyApplication.getAppContext()
            val projection = arrayOf(MediaStore.MediaColumns.DISPLAY_NAME)
            var videoFileName = ""
            // A null cursor leaves the name empty. Only the first row is read, and a missing
            // DISPLAY_NAME column is logged and also leaves the name empty.
            context.contentResolver.query(videoUri, projection, null, null, null)?.let {
                if (it.moveToFirst()) {
                    try {
                        videoFileName = it.getString(it.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME))
                        SyLog.info("video file name : $videoFileName")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // The close sits outside the try, so the cursor is still closed after a failed
                // column read.
                it.close()
            }
            return videoFileName
        } else {
            SyLog.debug("fail check video file name(unkonwn) {videoUri:$videoUri}")
        }
        return ""
    }


    fun createVideoThumbnail(videoUri: Uri): Bitmap? {
        // Only two cases are handled: a file Uri before Android 10, and a content Uri on Android
        // 10 or later. A file Uri on Android 10 or later, or a content Uri before it, falls to the
        // final else and returns null.
        if (videoUri.isFileUri() && !DeviceFeatures.instance.isAndroid10OrLaterAlt()) {                   // file uri before Android 10
            val videoPath = videoUri.path
            if (videoPath.isNullOrBlank()) {
                SyLog.debug("fail create video thumbnail(file path is empty) {videoUri:$videoUri}")
                return null
            }

            val thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND)
            if (thumbnail != null) {
                SyLog.info("video size : {width:${thumbnail.width}, height:$${thumbnail.height}")
            }
            return thumbnail

        } else if (videoUri.isContentUri() && DeviceFeatures.instance.isAndroid10OrLaterAlt()) {         // content uri on Android 10 or later
            val context = MyApplication.getAppContext()

            val mediaMetadataRetriever = MediaMetadataRetriever()
            var videoWidth = 0
            var videoHeight = 0
            try {
                // The finally releases the retriever even if setDataSource or toInt throws, but
                // the exception still reaches the caller.
                mediaMetadataRetriever.setDataSource(context, videoUri)
                videoWidth = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: 0
                videoHeight = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: 0
            } finally {
                mediaMetadataRetriever.release()
            }

            SyLog.info("video size : {width:$videoWidth, height:$videoHeight}")
            // The product is zero when either dimension is missing or zero, so one check rejects
            // both cases.
            if (videoWidth * videoHeight == 0) {
                SyLog.debug("video size is invalid. {width:$videoWidth, height:$videoHeight}")
                return null
            }

            // Sets the longer side to 320 and scales the shorter side to keep the aspect ratio.
            // For example, 1920x1080 gives a ratio of 0.5625 and a height of 180, so 320x180. A
            // 1080x1920 video gives a ratio of about 1.778 and a width of 180, so 180x320. A
            // square video stays 320x320.
            val defaultTargetSize = 320
            var targetWidth = defaultTargetSize
            var targetHeight = defaultTargetSize
            if (videoWidth != videoHeight) {
                val aspectRatio = videoHeight.toFloat() / videoWidth
                SyLog.debug("aspectRatio:$aspectRatio")
                if (videoWidth > videoHeight) {
                    targetHeight = (targetWidth * aspectRatio).toInt()
                } else {
                    targetWidth = (targetHeight / aspectRatio).toInt()
                }
            }
            SyLog.info("create thumbnail size. {width:$targetWidth, height:$targetHeight}")

            val thumbSize = Size(targetWidth, targetHeight)
            return context.contentResolver.loadThumbnail(videoUri, thumbSize, null)
        } else {
            SyLog.debug("fail create video thumbnail(unknown) {videoUri:$videoUri}")
        }
        return null
    }

    /**
     * Returns true only when the analysis screen was started. Every other path returns false, and
     * a toast is shown only once the query has returned exactly one row.
     */
    fun onPickedVideoResult(activity: Activity, resultCode: Int, intent: Intent?): Boolean {
        if (!DeviceFeatures.instance.isAndroid10OrLaterAlt()) {
            SyLog.info("only android Q or later")
            return false
        }

        if (resultCode != Activity.RESULT_OK) {
            SyLog.info("invalid result code : $resultCode")
            return false
        }

        if (intent == null) {
            SyLog.info("intent null")
            return false
        }

        val pickUri: Uri? = intent.data
        if (pickUri == null) {
            SyLog.info("pickUri null")
            return false
        }

        var result = 0
        var videoUri: Uri? = null

        val projection = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE)
        val rows = UriHelper.queryRows(activity, pickUri, projection)
        // A null result or any row count other than one is rejected without a toast.
        if (rows == null || rows.size != 1) {
            SyLog.info("contentResolverQuery result invalid : $rows")
            return false
        }

        try {
            // These casts throw if the column values have other types. The catch then leaves
            // result at 0, which leads to the generic invalid-file message.
            val mimeType = rows[0][MediaStore.MediaColumns.MIME_TYPE] as String
            val fileSize = rows[0][MediaStore.MediaColumns.SIZE] as Int
            SyLog.info("mimeType:$mimeType, fileSize:$fileSize}")
            // The result codes are -2 for an empty file or one over 5,000,000 bytes, -3 for a MIME
            // type not in MediaConfig, and 1 for accepted.
            if (fileSize <= 0 || fileSize > 5000000L) {
                result = -2
            } else {
                result = -3
                for (videoType in MediaConfig.INSTANCE.videoTypes) {
                    if (videoType == mimeType) {
                        result = 1
                        val videoId = (rows[0][MediaStore.MediaColumns._ID]).toString()
                        // The Uri passed on is rebuilt from the row's _ID under the external video
                        // collection, rather than reusing pickUri.
                        videoUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoId)
                        result = 1
                        break
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (videoUri != null && result == 1) {
            Intent(activity, SrauSwingAnalysisActivity::class.java).apply {
                putExtra("IekSrauVideoUri", videoUri.toString())
                activity.startActivity(this)
            }
            return true
        } else {
            // Only -2 gets the file-size message. Both 0 and -3 show the invalid-file message.
            val messageRes = when (result) {
                -2 -> R.string.srau__upload__msg_upload_file_size_over
                else -> R.string.srau__upload__msg_invalid_upload_file
            }
            UiHelper.showResToast(activity, messageRes)
        }
        return false
    }
}
