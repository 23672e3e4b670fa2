/*
 * Lets a web inquiry page pick an image, prepare it in the background, report its name, byte size
 * and pixel size back to the page, and later upload it over FTP. The page calls selectFile on the
 * bridge, which checks the read permission and opens a picker under request code 65442.
 * pickResultCallback then runs ImagePrepareTask and stores the resulting temp path in
 * selectedFilePath. When the page calls uploadFile, FtpUploadTask fetches server credentials,
 * uploads that path and deletes the local file, and handleUploadResult notifies the page through
 * onUploadedFile. selectedFilePath is the only state linking the two steps, so an upload uses
 * whatever the last successful pick left there.
 */
package kr.co.solrerio.android.solrerio.web

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.app.AlertDialog
import app.callback.TaskCallback
import app.common.FileStore
import app.common.ImageResizer
import app.common.UriHelper
import app.common.UriSchemes
import app.common2.AppConstants
import app.core.BaseApplication
import app.core.DeviceFeatures
import app.core.ExecutorTask
import app.core.SyLog
import app.core.UiHelper
import app.util.FtpHelper
import app.util.HttpRequest
import app.util.StringUtils
import auth.UserSession
import kr.co.solrerio.android.solrerio.MyApplication
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.ui.ExitAppCompatActivity
import org.json.JSONException
import org.json.JSONObject
import java.io.File

/**
 * A web activity for service inquire page.
 */
class ServiceInquireWebActivity : WebViewActivity() {
    /**
     * Path of the prepared image in the temp upload folder. It is empty when no image is ready or
     * preparation failed, and FtpUploadTask reads it only when the upload starts.
     */
    private var selectedFilePath: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Register Bridges
        val bridge = ServiceInquireJsBridge(webPage.pageType, webPage.title, this, _wvMain)
        // Registered in onCreate so page JavaScript can call selectFile and uploadFile. The bridge
        // keeps this activity and _wvMain so it can call back into them.
        webPage.addJsInterface(bridge)

        // The request code must match the one selectFile passes to launchRequest, or the picker
        // result never reaches pickResultCallback.
        registerLaunchCallback(65442, pickResultCallback)
    }

    /**
     * Ignores cancelled picks and results without a URI. Otherwise it shows background progress
     * and prepares the image, then either clears selectedFilePath and shows a toast, or stores the
     * temp path and reports the file to the page.
     */
    private val pickResultCallback = ActivityResultCallback<ActivityResult> {
        if (it.resultCode != Activity.RESULT_OK) {
            return@ActivityResultCallback
        }
        val data = it.data ?: return@ActivityResultCallback
        val imageUri: Uri? = data.data
        if (imageUri == null) {
            return@ActivityResultCallback
        }
        showProgressBackground()
        ImagePrepareTask(imageUri, object : TaskCallback {
            override fun onTaskFinished(sender: AsyncTask<*, *, *>?, taskResultCode: Int) {
                hideProgressBackground()
                // A result code of 0 means ImagePrepareTask failed. The type check also
                // smart-casts sender, so sender.filePath can be read below.
                if (sender !is ImagePrepareTask || taskResultCode == 0) {
                    selectedFilePath = ""
                    Toast.makeText(this@ServiceInquireWebActivity, R.string.service_inquire__msg_invalid_image, Toast.LENGTH_LONG).show()
                    return
                }
                selectedFilePath = sender.filePath
                sendSelectedFileToWeb(imageUri, selectedFilePath)
            }
        }).executeSerial()
    }

    /**
     * The progress dialog is modal and not cancelable, and it stays up until handleUploadResult
     * dismisses it. The upload uses the current selectedFilePath under the name the page supplied.
     */
    private fun uploadFile2(uploadFileName: String) {
        val msg: String = getString(R.string.service_inquire__msg_registering_inquiry)
        progressDialog = ProgressDialog.show(this, null, msg, false, false)

        FtpUploadTask(selectedFilePath, uploadFileName, object : TaskCallback {
            override fun onTaskFinished(sender: AsyncTask<*, *, *>?, taskResultCode: Int) {
                handleUploadResult(taskResultCode)
            }
        }).executeParallel()
    }

    /**
     * Always dismisses and clears the dialog first. Code 0xFF01 comes from FtpUploadTask when the
     * upload info request answers with an empty JSON object; it offers an app restart, and only
     * the cancel button notifies the page. Any other code notifies the page through
     * onUploadedFile, and a code of 0 adds a failure toast first.
     */
    private fun handleUploadResult(taskResultCode: Int) {
        val progressDialog = this.progressDialog
        if (progressDialog != null) {
            if (progressDialog.isShowing) {
                progressDialog.dismiss()
            }
            this.progressDialog = null
        }

        if (taskResultCode == 0xFF01) {
            AlertDialog.Builder(this)
                    .setMessage(R.string.etc__msg_need_app_restart)
                    .setPositiveButton(R.string.etc__app_restart) {
                        _: DialogInterface, _: Int ->
                        MyApplication.instance.restartApp(BaseApplication.RestartType.RESTART,
                                ExitAppCompatActivity::class, null)
                    }
                    .setNegativeButton(R.string.etc__cancel) {_: DialogInterface, _: Int ->
                        _wvMain.loadUrl("javascript:onUploadedFile()")
                    }
                    .create()
                    .show()
            return
        }

        if (taskResultCode == 0) {
            UiHelper.showResToast(this, R.string.service_inquire__msg_fail_upload_file)
        }
        _wvMain.loadUrl("javascript:onUploadedFile()")
    }

    /**
     * Reads the display name through the picked URI but takes the byte size and pixel size from
     * the prepared temp file, so both describe the image after resizing and rotation. If any
     * lookup fails, the method returns silently and the page is never called.
     */
    private fun sendSelectedFileToWeb(selectedImageUri: Uri, readyFilePath: String) {
        val queryRows =
            UriHelper.queryRows(this, selectedImageUri, arrayOf(MediaStore.Images.Media.DISPLAY_NAME))
        if (queryRows == null || queryRows.size != 1) {
            return
        }
        val imageDisplayName = queryRows[0][MediaStore.Images.Media.DISPLAY_NAME]
        if (imageDisplayName !is String) {
            return
        }
        // Get decomposed filenames
        val dotPos = imageDisplayName.lastIndexOf(".")
        // Splits at the last dot: 'photo.2.jpg' gives name 'photo.2' and extension 'jpg'. A name
        // without a dot gets an empty extension, and '.png' gives an empty name.
        val selectedFileName = if (dotPos >= 0) imageDisplayName.substring(0, dotPos) else imageDisplayName
        val selectedFileExtension = if (dotPos >= 0) imageDisplayName.substring(dotPos + 1) else ""

        // Get filesize
        val selectedFileSize = File(readyFilePath).length()

        // Get image size
        val imageSize = ImageResizer.getImageSize(readyFilePath)
                ?: return
        val selectedImageWidth = imageSize.width
        val selectedImageHeight = imageSize.height

        // Run JS method
        val jsRunner = "javascript:onSelectedFile(%s, %s, %d, %d, %d)"
        // Both strings go in as quoted JS literals and the numbers as %d values, so quotes in a
        // file name cannot end the string early.
        _wvMain
                .loadUrl(String.format(
                        jsRunner,
                        toJsStringLiteral(selectedFileName),
                        toJsStringLiteral(selectedFileExtension),
                        selectedFileSize,
                        selectedImageWidth,
                        selectedImageHeight
                ))
    }

    private fun toJsStringLiteral(value: String): String {
        return JSONObject.quote(value).replace("%", "\\u0025")
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////
/// Inner Classes : BridgeObject
////////////////////////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////

class ServiceInquireJsBridge constructor(
    screen: AppConstants.Screen?, pageType: String?, activity: Activity?, webView: WebView?)
    : WebBridge(screen, pageType, activity, webView) {

    /**
     * Called from page JavaScript, so it moves to the UI thread and does nothing if the activity
     * is gone or is not a WebViewActivity. It requests READ_MEDIA_IMAGES when
     * isAndroid13OrLaterAlt is true and READ_EXTERNAL_STORAGE otherwise. Only after the permission
     * is granted does it open the gallery picker under code 65442, whose result goes to
     * pickResultCallback.
     */
    @JavascriptInterface
    fun selectFile() {
        runOnUiThread {
            val activity = activity
            if (activity !is WebViewActivity || !isActivityAlive) {
                return@runOnUiThread
            }

            // check permission
            val permissions: Array<String>
            if (DeviceFeatures.instance.isAndroid13OrLaterAlt()) {
                permissions = arrayOf("android.permission.READ_MEDIA_IMAGES")
            }
            else {
                permissions = arrayOf("android.permission.READ_EXTERNAL_STORAGE")
            }
            activity.checkPermissions(permissions, object : WebViewActivity.PermissionResultCallback {
                override fun onPermissionResult(result: Boolean, deniedPermissions: Set<*>?, blockedPermissions: Set<*>?) {
                    if (!result || !isActivityAlive) {
                        return
                    }

                    // Prepare image upload
                    val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    activity.launchRequest(65442, intent)
                }
            })
        }
    }

    /**
     * Also entered from page JavaScript. It starts an upload only when the host is this activity,
     * using the image that selectedFilePath holds at that moment.
     */
    @JavascriptInterface
    fun uploadFile(fileName: String) {
        runOnUiThread {
            val activity = activity
            if (activity !is ServiceInquireWebActivity || !isActivityAlive) {
                return@runOnUiThread
            }
            activity.uploadFile2(fileName)
        }
    }
}

/**
 * Copies the picked image to a fixed temp file and rewrites it when it is larger than 204800 bytes
 * or carries an EXIF rotation. doInBackground returns 1 for success and 0 for failure.
 * handleResult then rechecks the file and passes the code on. filePath is public so the callback
 * can read the prepared path.
 */
private class ImagePrepareTask constructor(_srcUri: Uri, _finishListener: TaskCallback) : ExecutorTask<Void, Void, Int>() {
    private val srcUri = _srcUri
    private val finishListener = _finishListener
    var filePath: String = ""

////////////////////////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////
/// Events
////////////////////////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////

    override fun onPostExecute(result: Int) {
        handleResult(result)
    }

    override fun doInBackground(vararg p0: Void?): Int? {
        val context = MyApplication.getAppContext()
        val srcUri = this.srcUri

        // Get real file path from uri, and copy a file to temporary location
        // File URIs and content URIs are both copied to a fixed temp name.
        if (!UriSchemes.isContentUri(srcUri)) {
            // FileUri
            val srcFilePath = srcUri.path
            // Content URIs skip this check and go straight to the copy. Any other URI must be a
            // file URI with a non-blank path, or the task fails with 0.
            if (!UriSchemes.isFileUri(srcUri) || srcFilePath == null || srcFilePath.isBlank()) {
                SyLog.debug("source uri is invalid : $srcUri")
                return 0
            }
        }
        val tempDir: String = FileStore.getTempUploadPath()
        this.filePath = if (!tempDir.isBlank()) {
            tempDir + File.separator + "tempServiceInquireAttachImage.jpg"
        }
        else {
            ""
        }
        val srcFile = File(this.filePath)
        // Every pick reuses the same name. Deleting the old copy first means the existence check
        // below passes only when copyUri wrote a new file.
        srcFile.delete()
        UriHelper.copyUri(context, srcUri, Uri.fromFile(srcFile))

        // Check file existence
        if (!srcFile.exists()) {
            SyLog.debug("source file is not existed.")
            return 0
        }

        if (isCancelled) {
            return 0
        }

        // image resize and correct exif
        val srcExifRotation: Int = ImageResizer.getExifRotation(filePath)
        // A file of 204800 bytes or less with no rotation is kept as copied. For a 500000-byte
        // file rotated 90, resizeToFileSize returns a bitmap and a quality, the bitmap is rotated,
        // and it is saved at that quality. A small rotated file is decoded in full, rotated and
        // saved at quality 80.
        if (srcFile.length() > 204800L || srcExifRotation != 0) {
            var bitmap: Bitmap? = null
            var quality = 80

            // resizing
            var bitmapAndQuality: Pair<Bitmap, Int>? = null
            if (srcFile.length() > 204800L) {
                bitmapAndQuality = ImageResizer.resizeToFileSize(filePath, 204800L)
            }
            if (bitmapAndQuality != null) {
                bitmap = bitmapAndQuality.first
                quality = bitmapAndQuality.second
                SyLog.debug("image scaling completed")
            }

            // correct exif
            if (srcExifRotation != 0) {
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeFile(filePath)
                }
                bitmap = bitmap?.let { ImageResizer.rotateBitmap(it, srcExifRotation) }
                if (bitmap != null) {
                    SyLog.debug("image exif checked")
                }
            }

            // If bitmaps are null, then fail
            if (bitmap == null) {
                // Reached when resizing returned nothing and no rotation applied, or when decoding
                // or rotating failed; the copy then counts as unusable.
                return 0
            }

            // overwriting
            srcFile.delete()
            // The new bitmap replaces the copy at the same path, so filePath stays valid for the
            // upload.
            ImageResizer.saveBitmap(bitmap, srcFile, quality)

            // release memory
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
        }

        if (srcFile.exists()) {
            // Result
            return 1
        }

        return 0
    }

    /**
     * A success becomes 0 if the file has disappeared since doInBackground. On failure or
     * cancellation, the temp file is deleted and filePath is cleared. A cancelled task returns
     * without calling the listener.
     */
    private fun handleResult(result: Int) {
        var taskResult = result
        if (!isCancelled && taskResult != 0) {
            // A missing file turns a success into a failure
            if (!File(filePath).exists()) {
                taskResult = 0
            }
        }
        else {
            File(filePath).delete()
            filePath = ""

            if (isCancelled) {
                return
            }
        }

        finishListener.onTaskFinished(this, taskResult)
    }
}

/**
 * Fetches FTP credentials, uploads the prepared file under the name the page gave, then deletes
 * the local file. doInBackground returns 1, 0, or 0xFF01 passed through from fetchUploadInfo.
 * onPreExecute must run first so the access token is captured before the request.
 */
private class FtpUploadTask constructor(_sourceFilePath: String, _uploadFileName: String,
                                        _finishListener: TaskCallback) : ExecutorTask<Void, Void, Int>() {
    private val sourceFilePath = _sourceFilePath
    private val uploadFileName = _uploadFileName
    private val finishListener = _finishListener

    private var accessToken: String = ""

////////////////////////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////
/// Other private methods
////////////////////////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////

    private fun fetchUploadInfo(): Array<Any?> {
        val result = arrayOfNulls<Any>(2)
        result[1] = 0

        // url
        val urlPath = byteArrayOf(
            47, 109, 95, 97, 112, 112, 95, 114, 101, 47, 102, 116, 112, 95,
            99, 104, 101, 99, 107, 46, 112, 104, 112
        ).toString(Charsets.UTF_8)
        val url = WebUrls.toSslUrl(urlPath)

        // Request parameters
        val httpRequestParams = HttpRequest.RequestParams()
        httpRequestParams.put("access_token", accessToken)
        httpRequestParams.put("code", UPLOAD_CODE)

        // execution
        val httpRequest = HttpRequest(url!!, httpRequestParams, "EUC-KR")
        httpRequest.prepare()
        httpRequest.send()
        if (!httpRequest.isSuccess) {
            return result
        }

        val jsonString = httpRequest.responseBody!!
        // Compared as exact text before parsing. It sets slot 1 to 0xFF01, which
        // handleUploadResult turns into the restart prompt.
        if (jsonString == "{}") {
            // invalid access token
            result[1] = 0xFF01
            return result
        }

        try {
            val jsonObject = JSONObject(jsonString)
            val uploadInfo = UploadInfo()
            uploadInfo.parseJson(jsonObject)

            if (uploadInfo.isValid()) {
                result[0] = uploadInfo
            }
        }
        catch (e: JSONException) {
            Log.e("upload info request", "parsing fail")
        }

        return result
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////
/// Events
////////////////////////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////

    override fun onPostExecute(result: Int) {
        handleResult(result)
    }

    override fun onPreExecute() {
        accessToken = UserSession.getInstance().accessToken
    }

    override fun doInBackground(vararg params: Void?): Int? {
        val uploadInfoResult: Array<Any?> = this.fetchUploadInfo()
        val uploadInfo : UploadInfo? = if (uploadInfoResult.size == 2) uploadInfoResult[0] as? UploadInfo else null
        // Without valid credentials, the status from slot 1 is returned, so 0xFF01 reaches the
        // activity unchanged.
        if (uploadInfo == null) {
            return (uploadInfoResult[1] as? Int) ?: 0
        }

        // Stays 0 unless both connect and upload succeed. Any remote file with the same name is
        // deleted before the upload. The local temp file is deleted either way, so a retry needs a
        // new pick.
        var result = 0
        val sourceFile = File(sourceFilePath)
        val ftpHelper = FtpHelper(uploadInfo.host, uploadInfo.port, uploadInfo.userId,
            uploadInfo.password, "UTF-8",
            "/online_theongc", false)

        if (ftpHelper.connect()) {
            // delete uncleared files
            ftpHelper.deleteFile(uploadFileName)
            // upload
            if (ftpHelper.uploadFile(sourceFile, uploadFileName)) {
                result = 1
            }
        }

        // remove tempfile
        sourceFile.delete()

        ftpHelper.disconnect()
        return result
    }

    /**
     * A cancelled upload never calls the listener, so handleUploadResult does not run and its
     * progress dialog stays up.
     */
    private fun handleResult(result: Int) {
        if (isCancelled) {
            return
        }
        finishListener.onTaskFinished(this, result)
    }
}

// Upload information
private class UploadInfo {
    var host = ""
        private set
    var port = 0
        private set
    var userId = ""
        private set
    var password = ""
        private set

    /**
     * Credentials count only when host, user and password are non-blank and the port is above 0.
     */
    fun isValid(): Boolean {
        return (!host.isBlank() && port > 0 && !userId.isBlank() && !password.isBlank())
    }

    /**
     * getString throws JSONException when a key is missing, and fetchUploadInfo catches it, so no
     * UploadInfo is returned. The port arrives as a string and is converted with
     * StringUtils.parseInt.
     */
    fun parseJson(jsonObj: JSONObject) {
        host = jsonObj.getString("ip")
        port = StringUtils.parseInt(jsonObj.getString("port"))
        userId = jsonObj.getString("id")
        password = jsonObj.getString("password")
    }
}

    companion object {
        /**
         * Sent as the code parameter of the upload info request.
         */
        private const val UPLOAD_CODE = 1
    }
}
