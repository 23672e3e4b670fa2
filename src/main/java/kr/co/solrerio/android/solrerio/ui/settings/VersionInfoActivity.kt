/*
 * Shows the installed and latest known app versions on a settings screen and lets the user start
 * an update. onCreate styles the update button, reads the latest version and minimum OS version
 * from the "PrefEtcData" preferences, and hands them to showVersionInfo, which enables or disables
 * the button through AppSettings.checkAvailability. A button tap goes through showUpdatePrompt,
 * which picks a dialog by AppConfig.startPage; on the "homepage" path, confirming calls
 * downloadUpdate. downloadUpdate shows a progress dialog and runs a DownloadTask whose listener
 * updates progress, then either restarts the app for install or shows a failure toast.
 * progressDialog and downloadTask are shared state, and cancelDownload clears both on each result
 * and in onPause.
 */
package kr.co.solrerio.android.solrerio.ui.settings

import android.content.Context
import android.content.DialogInterface
import android.app.ProgressDialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import java.io.File

import app.base.BaseActivity
import app.common2.AppConstants
import app.download.AppSettings
import app.download.DownloadTask
import app.common.FileStore
import app.core.BaseApplication
import app.core.ColorResolver
import app.core.UiHelper

import kr.co.solrerio.android.solrerio.AppConfig
import kr.co.solrerio.android.solrerio.MyApplication
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.ui.ExitAppCompatActivity
import kr.co.solrerio.android.solrerio.web.WebUrls

class VersionInfoActivity : BaseActivity() {
    
    /**
     * Bound in onCreate and left null before that, so every use goes through a safe call.
     */
    private var currAppVersionView: TextView? = null
    private var recentAppVersionView: TextView? = null
    private var updateButton: Button? = null

    /**
     * Both are non-null only while a download started by downloadUpdate is running, and both are
     * reset together by cancelDownload.
     */
    private var downloadTask: DownloadTask? = null
    private var progressDialog: ProgressDialog? = null

    private val downloadListener: DownloadTask.Listener = object : DownloadTask.Listener {
        override fun onProgress(total: Int, downloaded: Int) {
            if (progressDialog != null) {
                if (progressDialog!!.isShowing) {
                    // Converts bytes to a whole percent for the horizontal bar, e.g. 512 of 2048
                    // gives 0.25 * 100 = 25.
                    val progress = (downloaded / total.toFloat() * 100).toInt()
                    progressDialog?.progress = progress
                }
            }
        }

        override fun onResult(task: DownloadTask?, result: Int, uri: Uri?) {
            // Tears down the dialog and task before acting on the outcome. Only a null uri is
            // treated as failure; the result code is not checked.
            cancelDownload()

            if (uri == null) {
                UiHelper.showResToast(this@VersionInfoActivity, R.string.etc__msg_failed_download_file)
            } else {
                val restartType = BaseApplication.RestartType.INSTALL
                MyApplication.instance.restartApp(restartType, ExitAppCompatActivity::class, null)
            }
        }
    }
    
    /**
     * A mandatory update gets a different message and no negative button, and the dialog is not
     * cancelable, so the user can only confirm. The playstore flag decides, in
     * UpdateClickListener, between restarting for install and downloading directly.
     */
    private fun showUpdateDialog(nessesaryUpdate: Boolean, playstore: Boolean) {
        val res = if (nessesaryUpdate) R.string.etc__msg_auto_app_update_nessesary else R.string.etc__ask_auto_app_update
        val builder = AlertDialog.Builder(this)
            .setTitle(R.string.version__dlg_title)
            .setMessage(res)
            .setCancelable(false)
            .setPositiveButton(R.string.version__btn_update, UpdateClickListener(playstore, this))

        if (!nessesaryUpdate)
            builder.setNegativeButton(R.string.version__btn_later, null)

        builder.show()
    }

    /**
     * Used when the start page is neither "playstore" nor "homepage", so no in-app update is
     * offered. An optional update can only be dismissed with "later", while a mandatory one only
     * offers to exit the app.
     */
    private fun showMarketUpdateDialog(nessesaryUpdate: Boolean) {
        val builder = AlertDialog.Builder(this)
            .setTitle(R.string.version__dlg_title)
            .setCancelable(false)

        if (!nessesaryUpdate) {
            builder.setMessage(R.string.etc__msg_others_market_app_update)
                .setPositiveButton(R.string.version__btn_later, null)
        } else {
            builder.setMessage(R.string.etc__msg_others_market_app_update_nessesary)
                .setPositiveButton(R.string.etc__app_exit, ExitClickListener())
        }

        builder.show()
    }

    private fun showUpdatePrompt(nessesaryUpdate: Boolean) {
        val startPage = AppConfig.startPage
        // The start page is matched ignoring case; any other value, including an empty one, falls
        // through to the market dialog.
        if (startPage.equals("playstore", ignoreCase = true)) {
            showUpdateDialog(nessesaryUpdate, true)
        } else if (startPage.equals("homepage", ignoreCase = true)) {
            showUpdateDialog(nessesaryUpdate, false)
        } else {
            this.showMarketUpdateDialog(nessesaryUpdate)
        }
    }

    private fun downloadUpdate() {
        val startPage = AppConfig.startPage
        // Direct download is allowed only for the "homepage" start page; otherwise a toast is
        // shown and nothing starts.
        if (!startPage.equals("homepage", ignoreCase = true)) {
            UiHelper.showToast(this, getString(R.string.etc__msg_not_support_this_function))
            return
        }

        val message =  getString(R.string.etc__msg_downloading)
        // The dialog is not cancelable, so it closes only through cancelDownload, on a result or
        // in onPause.
        progressDialog = ProgressDialog(this).also { dialog ->
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            dialog.setMessage(message)
            dialog.setCancelable(false)
            dialog.show()
        }

        val url: String = WebUrls.getPageUrl(R.string.url_svc__homepage_install).url
        // The package is written to the path FileStore gives for the APK, passed to DownloadTask
        // as a file Uri.
        val path: String = FileStore.getApkFilePath(this)
        val uri = Uri.fromFile(File(path))

        downloadTask = DownloadTask(url, uri, downloadListener).also {
            it.executeTask()
        }
    }

    private fun cancelDownload() {
        progressDialog?.also {
            if (it.isShowing) {
                it.dismiss()
            }
        }
        progressDialog = null

        // Passing true asks the task to interrupt a running download. Both fields end up null even
        // if nothing was running.
        downloadTask?.cancel(true)
        downloadTask = null
    }

    /**
     * splitVersions returns the current version at index 0 and the latest at index 1. The current
     * version is passed to checkAvailability twice, together with the stored minimum OS version.
     */
    private fun showVersionInfo(currAppVer: String, latestAppVer: String, minOsVer: Int) {
        val checker = AppSettings

        val verCodes = checker.splitVersions(currAppVer, latestAppVer, "")
        val currAppVerStr = verCodes[0]
        var latestAppVerStr = verCodes[1]

        // The button starts INVISIBLE in onCreate, so it appears only once its state is known.
        updateButton?.visibility = View.VISIBLE

        val re = checker.checkAvailability(currAppVerStr, latestAppVerStr, currAppVerStr, minOsVer)
        if (re == AppConstants.Availability.None) {
            updateButton?.isEnabled = false
            updateButton?.setText(R.string.version__btn_curr_app_recent_version)
            // When no update is available, the latest label repeats the current version.
            latestAppVerStr = currAppVerStr
        } else {
            updateButton?.isEnabled = true
            updateButton?.setText(R.string.version__btn_update_recent_app_version)
        }

        var label = getString(R.string.version__tv_curr_app_version)
        // The label is drawn grey and the version bold in dark grey through inline HTML font tags.
        val currentAppText = "<font color=\"#8e8e8e\">" + label + "</font> <font color=\"#333333\"><b>" + currAppVerStr + "</b></font>"
        currAppVersionView?.text = Html.fromHtml(currentAppText)

        label = getString(R.string.version__tv_recent_app_version)
        val recentAppText = "<font color=\"#8e8e8e\">" + label + "</font> <font color=\"#333333\"><b>" + latestAppVerStr + "</b></font>"
        recentAppVersionView?.text = Html.fromHtml(recentAppText)
    }
    
    override fun onResumeSetup() {
    }

    /**
     * Public with a View parameter, in the signature a layout onClick handler needs. A manual tap
     * always offers the update as optional.
     */
    fun onClickAppUpdate(v: View) {
        this.showUpdatePrompt(false)
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        setTitleResId(R.string.top_title__version_info)
        setContentView(R.layout.setup__version_activity)

        val appImage = findViewById<ImageView>(R.id.setup_version__iv_main_icon)
        appImage.setImageResource(R.drawable.ic_launcher_version)

        currAppVersionView = findViewById<TextView>(R.id.setup_version__tv_curr_app_version)
        recentAppVersionView = findViewById<TextView>(R.id.setup_version__tv_recent_app_version)
        updateButton = findViewById<Button>(R.id.setup_version__btn_update_recent_app_version)

        val displayMetrics = this.resources.displayMetrics
        updateButton?.visibility = View.INVISIBLE
        val disabledColor = Color.rgb(89, 89, 89)
        // The text color is pinned to a single color for all states, so the disabled button keeps
        // the enabled color. If no enabled color is found, rgb(89, 89, 89) is used.
        val enabledColor = updateButton?.textColors?.getColorForState(intArrayOf(android.R.attr.state_enabled), disabledColor)
        updateButton?.setTextColor(ColorStateList(arrayOf(intArrayOf()), intArrayOf(enabledColor!!)))

        val normalDrawable = GradientDrawable()
        normalDrawable.shape = GradientDrawable.RECTANGLE
        normalDrawable.setColor(Color.WHITE)
        // Sizes are in dp scaled by density, e.g. density 2.0 gives a 2 px stroke and a 10 px
        // corner radius.
        normalDrawable.setStroke((1 * displayMetrics.density).toInt(), -2434342)
        normalDrawable.cornerRadius = 5 * displayMetrics.density

        val pressDrawable = GradientDrawable()
        pressDrawable.shape = GradientDrawable.RECTANGLE
        pressDrawable.setColor(ColorResolver.getColor3(this, R.color.common__press_bg))
        pressDrawable.setStroke((1 * displayMetrics.density).toInt(), -2434342)
        pressDrawable.cornerRadius = 5 * displayMetrics.density

        // StateListDrawable uses the first matching entry, so the empty catch-all state must be
        // added last or pressed and focused would never show.
        val sld = StateListDrawable()
        sld.addState(intArrayOf(android.R.attr.state_pressed), pressDrawable)
        sld.addState(intArrayOf(android.R.attr.state_focused), pressDrawable)
        sld.addState(intArrayOf(), normalDrawable)

        updateButton?.background = sld

        val currVersion = MyApplication.instance.verName
        val prefs = getSharedPreferences("PrefEtcData", Context.MODE_PRIVATE)

        var version = prefs.getString("VersionCheck.LatestVersion", "")
        // Int.MAX_VALUE is used when no minimum OS version was stored.
        val minOsVersion = prefs.getInt("VersionCheck.MinOsVersion", 2147483647)
        // No stored latest version: show the current one
        if (version?.isEmpty() == true) {
            version = currVersion
        }

        this.showVersionInfo(currVersion, version!!, minOsVersion)
    }

    override fun onPause() {
        // Leaving the screen aborts any running download. cancelDownload dismisses the dialog
        // again and also cancels the task.
        super.onPause()
        
        progressDialog?.also {
            if (it.isShowing) {
                it.dismiss()
            }
        }
        progressDialog = null

        cancelDownload()
    }

    /**
     * Restarts the app in EXIT mode, used only as the positive button of the mandatory market
     * dialog.
     */
    class ExitClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            val restartType = BaseApplication.RestartType.EXIT
            MyApplication.instance.restartApp(restartType, ExitAppCompatActivity::class, null)
        }
    }

    /**
     * Holds the activity so it can call its private downloadUpdate. With isPlaystore true it
     * restarts in INSTALL mode without downloading.
     */
    class UpdateClickListener(private val isPlaystore: Boolean, private val activity: VersionInfoActivity) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            if (isPlaystore) {
                val restartType = BaseApplication.RestartType.INSTALL
                MyApplication.instance.restartApp(restartType, ExitAppCompatActivity::class, null)
            } else {
                // Download the update package directly
                activity.downloadUpdate()
            }
        }
    }
}
