/*
 * Uploads an image chosen by Uri as the signed-in user's picture over FTP, running in the
 * background. The constructor reads the access token and user id from UserSession once, and from
 * them derives the upload folder and file name. doInBackground checks those inputs and copies the
 * image to a temporary file. It then fetches the FTP settings from a web endpoint and shrinks or
 * rotates the copy when needed, checking for cancellation between stages before uploading.
 * onPostExecute hands the code to onUploadResult, which deletes the copy and, unless the task was
 * cancelled, reports the code to the TaskCallback.
 */
package app.download

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import app.callback.TaskCallback
import app.core.ExecutorTask
import app.core.SyLog
import app.util.FtpHelper
import app.util.HttpRequest
import auth.UserSession
import kr.co.solrerio.android.solrerio.MyApplication
import kr.co.solrerio.android.solrerio.web.WebUrls
import org.json.JSONException
import org.json.JSONObject
import app.common.FileStore
import app.common.ImageResizer
import app.common.UriHelper
import app.common.UriSchemes
import java.io.File

// 이미지를 변환하여 FTP업로드하기 위한 Task.
// 결과값 1 : FTP업로드 완료, -1 : 입력오류 또는 취소, -2 : 잘못된이미지, -3 : FTP업로드 실패, -4 : ParamLoading실패
class UploadTask : ExecutorTask<Void, Void, Int> {
    /**
     * Receives this task and the integer result code; it is not called once the task is cancelled.
     */
    private val finishListener: TaskCallback
    /**
     * Set in doInBackground and read in onUploadResult to delete the temporary copy; if it stays
     * empty, nothing is deleted.
     */
    private var savedPath = ""
    private val mode = 2
    private val accessToken: String
    private val uploadFolder: String
    private val fileName: String
    private val srcUri: Uri

    /**
     * The session is read when the task is built, not when it runs, so a later logout does not
     * affect a task that already exists. An invalid session leaves all three strings empty, and
     * the task then ends with -1.
     */
    constructor(prSrcUri: Uri, prFinishListener: TaskCallback){
        srcUri = prSrcUri
        savedPath = ""

        val us = UserSession.getInstance()
        if(us.isUserDataValid()){
            accessToken = us.getAccessToken()
            val userId = us.getUserId()
            // The folder is the first two characters of the user id: "ab1234" gives folder "ab"
            // and file "ab1234.jpg". A one-character id leaves the folder empty, which
            // validateInputs rejects.
            uploadFolder = if(userId.length >= 2){ userId.substring(0, 2) } else { "" }
            fileName = "$userId.jpg"
        } else {
            accessToken = ""
            uploadFolder = ""
            fileName = ""
        }
        finishListener = prFinishListener
    }

    /**
     * Runs before any file or network work, so a bad Uri or a missing session ends the task with
     * -1 without touching storage.
     */
    private fun validateInputs(): Boolean {
        if (!UriHelper.isLoadable(srcUri)) {
            SyLog.warn("invalid source uri : $srcUri")
            return false
        }

        if (accessToken.isBlank()) {
            SyLog.warn("access token is invalid")
            return false
        }

        if (uploadFolder.isBlank() || fileName.isBlank()){
            SyLog.warn("upload info is invalid")
            return false
        }

        return true
    }

    private class FtpInfo {
        fun isValid(): Boolean {
            // The server settings count only when ip, user id and password are non-empty and the
            // port is positive; otherwise checkAndFetchInfo returns no settings.
            return !ip.isNullOrEmpty() && port > 0 && !userId.isNullOrEmpty() && !password.isNullOrEmpty()
        }

        @Throws(JSONException::class)
        fun parseJson(jsonObj: JSONObject) {
            ip = jsonObj.getString("ip")
            port = jsonObj.getString("port").toInt()
            userId = jsonObj.getString("id")
            password = jsonObj.getString("password")
        }

        var ip: String? = ""
        var port: Int = 0
        var userId: String? = ""
        var password: String? = ""

        companion object
    }

    // [0] : FTP정보(실패 시 null), [1] : 실패코드
    private fun checkAndFetchInfo(): Array<Any?> {
        // failReason starts at -3 and becomes -4 only when the server answers with exactly "{}". A
        // failed request, unparsable JSON or settings that fail isValid all return null together
        // with -3.
        var result: FtpInfo? = null
        val postData = HttpRequest.RequestParams()
        var failReason = -3
        postData.put("access_token", accessToken)
        // The endpoint path is built from a byte array decoded as UTF-8 and passed through
        // WebUrls.toSslUrl.
        val u = String(
            byteArrayOf(
                47, 109, 95, 97, 112, 112, 95, 114, 101, 47, 102, 116, 112, 95, 99, 104, 101, 99, 107, 46, 112, 104, 112
            ), Charsets.UTF_8
        )
        val uploadInfoUrl = WebUrls.toSslUrl(u)
        postData.put("code", 0)
        // The access token and code 0 are posted with EUC-KR encoding, and send() is called
        // directly on the background thread before isSuccess is read.
        val reqUi = HttpRequest(uploadInfoUrl!!, postData, "EUC-KR")
        reqUi.send()
        if (reqUi.isSuccess) {
            val respBody: String = reqUi.responseBody!!
            // This is a plain string comparison, so an empty object with whitespace inside goes to
            // the JSON parse instead.
            if (respBody == "{}") {
                failReason = -4
            } else {
                try {
                    val aTempInfo = FtpInfo()
                    aTempInfo.parseJson(JSONObject(respBody))
                    if (aTempInfo.isValid()) {
                        result = aTempInfo
                    }
                } catch (e: JSONException) {
                    // 파싱에 실패하면 FTP정보 없이 반환한다.
                }
            }
        }
        return arrayOf(result, failReason)
    }

    protected override fun doInBackground(vararg params: Void): Int {
        if (!validateInputs()) return -1
        val ctx: Context = MyApplication.getAppContext()
        val uploadFile: File
        // A file Uri is copied too, so resizing and the clean-up below leave the user's own file alone.
        if (UriSchemes.isContentUri(srcUri) || UriSchemes.isFileUri(srcUri)) {
            val dirPath: String = FileStore.getTempUploadPath()
            // If the temporary directory is blank, savedPath is empty; File("") never exists, so
            // the existence check below returns -2.
            savedPath =
                if (dirPath.isNotBlank()) dirPath + File.separator + fileName else ""
            uploadFile = File(savedPath)
            // Removes any leftover copy from an earlier run, so the existence check below reflects
            // only this copy.
            uploadFile.delete()

            UriHelper.copyUri(ctx, srcUri, Uri.fromFile(uploadFile))
        } else {
            SyLog.error("source uri is invalid : $srcUri")
            return -1
        }

        if (!uploadFile.exists()) {
            SyLog.error("source file is not existed.")
            return -2
        }

        // Cancellation is checked between stages: here, after the FTP settings fetch, and before
        // the upload. Each check returns -1.
        if (this.isCancelled) return -1

        var rt = -3
        // # FTP정보를 얻는다.
        val ftpInfo = checkAndFetchInfo()
        // The safe casts guard the array contract of checkAndFetchInfo; if the code is missing, -3
        // is returned.
        val ftpInfoObj = if (ftpInfo.size == 2) ftpInfo[0] as? FtpInfo else null
        if (ftpInfoObj == null) return ftpInfo[1] as? Int ?: -3

        if (this.isCancelled) return -1

        // # 최대 용량(KB)을 넘거나 EXIF회전값이 있으면 리사이즈한다.
        val orientationCode = ImageResizer.getExifRotation(savedPath)
        // The limit is 204,800 bytes. A 350,000-byte photo is resized, while a 150,000-byte photo
        // with orientation 0 is uploaded unchanged.
        val maxFileSizeBytes: Long = (200 * 1024).toLong()
        if (uploadFile.length() > maxFileSizeBytes || orientationCode != 0) {
            // Quality 80 is used when only rotation is needed; a successful resize replaces it
            // with the quality returned by resizeToFileSize.
            var scaleQuality = 80
            var bmp: Bitmap? = null
            if (uploadFile.length() > maxFileSizeBytes) {
                val scaleResult: kotlin.Pair<Bitmap?, Int>? =
                    ImageResizer.resizeToFileSize(
                        uploadFile.absolutePath,
                        maxFileSizeBytes
                    )
                if (scaleResult != null) {
                    bmp = scaleResult.first
                    scaleQuality = scaleResult.second
                    SyLog.error("image scaling completed")
                }
            }

            if (orientationCode != 0) {
                // The file is decoded only when resizing produced no bitmap, so a resized image is
                // rotated rather than the original.
                if (bmp == null) {
                    bmp = BitmapFactory.decodeFile(uploadFile.absolutePath)
                }
                if (bmp != null) bmp = ImageResizer.rotateBitmap(
                    bmp,
                    orientationCode
                )
                if (bmp != null) {
                    SyLog.error("image exif checked")
                }
            }

            // If neither step produced a bitmap, for example a large file whose resize returned
            // null, the task returns -2. Otherwise the copy is replaced by the re-encoded bitmap,
            // and the bitmap's pixels are released.
            if (bmp != null) {
                uploadFile.delete()
                ImageResizer.saveBitmap(bmp, uploadFile, scaleQuality)
                if (!bmp.isRecycled) bmp.recycle()
            } else return -2
        }

        if (this.isCancelled) return -1

        // # FTP업로드한다.
        if (uploadFile.exists()) {
            // If the copy vanished or could not be saved, this block is skipped and rt stays -3.
            SyLog.error("upload folder: $uploadFolder")
            val ftpUtil = FtpHelper(
                ftpInfoObj.ip!!,
                ftpInfoObj.port,
                ftpInfoObj.userId!!,
                ftpInfoObj.password!!,
                "UTF-8",
                "", false
            )
            // The folder is used if it exists or can be created. A failed connection or any failed
            // directory step leaves rt at -3, and disconnect runs only after a successful connect.
            if (ftpUtil.connect()) {
                if (ftpUtil.isDirectory(uploadFolder) || ftpUtil.makeDirs(uploadFolder)) {
                    if (ftpUtil.changeDirectory(uploadFolder)) {
                        // Deletes any earlier file with the same name, so each user keeps one
                        // picture; the result is ignored, so a missing old file does not block the
                        // upload.
                        ftpUtil.deleteFile(fileName)
                        rt = if (ftpUtil.uploadFile(uploadFile, null)) 1 else -3
                    }
                }
                ftpUtil.disconnect()
            }
        }

        return rt
    }

    /**
     * The temporary copy is deleted before the cancellation check, so it is removed even when the
     * callback is then skipped.
     */
    protected fun onUploadResult(result: Int) {
        // 업로드에 사용한 파일을 지운다.
        if (savedPath.isNotBlank()) {
            val tmpFile = File(savedPath)
            tmpFile.delete()
        }

        // 결과처리
        if (this.isCancelled) return

        finishListener.onTaskFinished(this, result)
    }

    /**
     * Passes the code from doInBackground straight to onUploadResult.
     */
    protected override fun onPostExecute(result: Int) {
        onUploadResult(result)
    }

    companion object
}
