/*
 * Handles an install request according to the configured start page, compared case-insensitively:
 * "playstore" opens the store listing for this package, "homepage" launches the system installer
 * on the APK URI from FileStore, and any other value does nothing.
 */
package kr.co.solrerio.android.solrerio.ui

import android.content.Intent
import android.net.Uri
import kr.co.solrerio.android.solrerio.AppConfig
import app.common.FileStore
import app.base2.RestartActivity
import app.util.AppUtils

class ExitAppCompatActivity : RestartActivity() {

    override fun onInstallRequest() {

        val startPage = AppConfig.startPage
        if ( startPage.equals("playstore", ignoreCase = true) ) {

            // call playstore
            val packageName = packageName
            AppUtils.openAppStore(this, packageName)
        } else if ( startPage.equals("homepage", ignoreCase = true) ) {

            // install apk
            val fileUri: Uri = FileStore.getApkUri(this)
            val installIntent = Intent(Intent.ACTION_VIEW)
            installIntent.setDataAndType(fileUri, "application/vnd.android.package-archive")
            // The read-URI grant lets the installer open the file, and CLEAR_TASK with NEW_TASK
            // starts the installer in a new task, clearing any existing task for it.
            installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(installIntent)
        }
    }

}
