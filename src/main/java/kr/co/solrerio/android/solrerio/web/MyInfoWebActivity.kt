/*
 * Lets a web page change the user's profile image through native code. The page script calls
 * uploadImage on the bridge, which asks for image-read permission and then opens the gallery
 * picker. The picked image asks for confirmation and starts an UploadTask behind a blocking
 * progress dialog. The isUploading flag and progressDialog are shared by the upload callback and
 * the page client. On success the page is told through script and the dialog closes at the next
 * finished page load; on failure the callback closes it at once and reports the error.
 */
package kr.co.solrerio.android.solrerio.web

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.app.AlertDialog
import app.callback.TaskCallback
import auth.UserSession
import app.common2.AppConstants
import app.common2.HandlerRegistry
import app.core.BaseApplication
import app.core.DeviceFeatures
import app.download.UploadTask
import kr.co.solrerio.android.solrerio.MyApplication
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.ui.ExitAppCompatActivity

class MyInfoWebActivity : WebViewActivity() {
    /**
     * Set when an upload starts. It is cleared by a failed upload result or by the next page load
     * that finishes, so the success toast shows at most once per upload.
     */
    var isUploading: Boolean = false

    private val resultCallback = ActivityResultCallback<ActivityResult> { result ->
        if (result.resultCode != RESULT_OK) {
            return@ActivityResultCallback
        }
        // A canceled pick, or a result with no data URI, ends here with no dialog and no upload.
        val uploadSourceUri = result.data?.data ?: return@ActivityResultCallback
        AlertDialog.Builder(this)
            .setMessage(R.string.my_info__msg_check_change_image)
            .setNegativeButton(R.string.etc__cancel, null)
            .setPositiveButton(R.string.etc__ok) { _, _ ->
                isUploading = true
                val msg = getString(R.string.my_info__msg_uploading)
                // The dialog cannot be canceled, so the user cannot dismiss it while the upload
                // runs. Only the failure branch of UploadCallback or PageFinishedClient closes it.
                progressDialog = ProgressDialog.show(this, null, msg, false, false)
                UploadTask(uploadSourceUri, uploadCallback).executeParallel()
            }.show()
    }
    private val uploadCallback = UploadCallback()

    private inner class UploadCallback : TaskCallback {
        // Result codes: 1 = success, -4 = app restart needed, -2 = invalid image
        override fun onTaskFinished(task: AsyncTask<*, *, *>?, result: Int) {
            if (result == 1) {
                // On success the dialog stays open. The page's imageUpload script runs, and a
                // later page load finishing in PageFinishedClient ends the upload state.
                _wvMain.loadUrl("javascript:imageUpload()")
                UserSession.getInstance().getCoin()
                // Message id 35 notifies registered handlers of the change
                HandlerRegistry.getInstance().notifyOne(35, null)
            } else {
                isUploading = false
                progressDialog?.dismiss()
                progressDialog = null
                // Code -4 offers to exit through ExitClickListener. Every other failure code shows
                // a long toast, and -2 gets the invalid-image text.
                if (result == -4) {
                    AlertDialog.Builder(this@MyInfoWebActivity)
                        .setMessage(R.string.etc__msg_need_app_restart)
                        .setPositiveButton(R.string.etc__app_exit, ExitClickListener())
                        .setNegativeButton(R.string.etc__cancel, null)
                        .create()
                        .show()
                } else {
                    Toast.makeText(
                    this@MyInfoWebActivity,
                    if (result == -2) R.string.my_info__msg_upload_fail_invalid_image else R.string.my_info__msg_upload_fail,
                    Toast.LENGTH_LONG,
                ).show()
                }
            }
        }

        private inner class ExitClickListener : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface?, i: Int) {
                // Restarts the application with the EXIT type, passing ExitAppCompatActivity as
                // the target class.
                MyApplication.instance.restartApp(
                    BaseApplication.RestartType.EXIT,
                    ExitAppCompatActivity::class,
                    null,
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Installs the client that completes the upload state when a page finishes loading.
        webPage.setWebClient(PageFinishedClient(), true)
        webPage.addJsInterface(JsBridge(AppConstants.Screen.MyInfo, webPage.title, this, _wvMain))
        _wvMain.settings.setSupportMultipleWindows(true)
        _wvMain.settings.builtInZoomControls = true
        _wvMain.settings.saveFormData = true
        // Binds resultCallback to the picker request code, so the result of launchRequest in
        // launchPickIntent, which uses the same code, is delivered to it.
        registerLaunchCallback(REQUEST_IMAGE_PICK, resultCallback)
    }

    private fun launchPickIntent() {
        launchRequest(
            REQUEST_IMAGE_PICK,
            Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            ),
        )
    }

    private inner class PageFinishedClient : AppWebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // Any page load that finishes during an upload counts as upload success, including
            // loads not caused by the imageUpload script.
            if (isUploading) {
                isUploading = false
                progressDialog?.dismiss()
                progressDialog = null
                Toast.makeText(
                    this@MyInfoWebActivity,
                    R.string.my_info__msg_upload_success,
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    private inner class JsBridge(screen: AppConstants.Screen, rootUrl: String, activity: Activity, webView: WebView) : WebBridge(screen, rootUrl, activity, webView) {
        @JavascriptInterface
        fun reloadWebview() {
            // JavaScript interface methods run off the main thread, so the WebView cache clear and
            // the reload are posted to the UI thread.
            this@MyInfoWebActivity.runOnUiThread {
                this@JsBridge.webView.clearCache(true)
                this@MyInfoWebActivity.reloadPage()
            }
        }

        @JavascriptInterface
        fun uploadImage() {
            // Android 13 and later, as reported by DeviceFeatures, request READ_MEDIA_IMAGES;
            // older versions request READ_EXTERNAL_STORAGE.
            this@MyInfoWebActivity.checkPermissions(
                if (DeviceFeatures.instance.isAndroid13OrLaterAlt()) arrayOf(Manifest.permission.READ_MEDIA_IMAGES) else arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                ),
                PermissionCallback(this@MyInfoWebActivity),
            )
        }

        private inner class PermissionCallback(private val activity: MyInfoWebActivity) : WebViewActivity.PermissionResultCallback {
            override fun onPermissionResult(result: Boolean, permission: Set<*>?, deniedPermission: Set<*>?) {
                // The picker opens only when the permission result is true; a denial ends the flow
                // silently.
                if (result) {
                    activity.launchPickIntent()
                }
            }
        }
    }

    companion object {
        private const val REQUEST_IMAGE_PICK = 65442
    }
}
