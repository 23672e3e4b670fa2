package app.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.ContextCompat
import app.core.SyLog

object AppUtils {
    /** Opens the store page of the package, in the web store when no market app answers. */
    fun openAppStore(ctx: Context, packageName: String) {
        try {
            startActivity(ctx, Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")), true)
        } catch (e: ActivityNotFoundException) {
            startActivity(ctx, Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")), true)
        }
    }

    /**
     * Starts the package's launcher screen. A package found missing (checked first when
     * checkInstalled is set) opens its store page when openStoreIfMissing is set; returns false.
     */
    fun launchApp(ctx: Context, packageName: String, newTask: Boolean, checkInstalled: Boolean, openStoreIfMissing: Boolean): Boolean {
        val intent = if (checkInstalled && !isAppInstalled(ctx, packageName)) null
            else ctx.packageManager.getLaunchIntentForPackage(packageName)
        try {
            if (intent != null) {
                startActivity(ctx, intent, newTask)
                return true
            }
            if (openStoreIfMissing) openAppStore(ctx, packageName)
        } catch (e: ActivityNotFoundException) {
            SyLog.warn("launch fail: $packageName")
        }
        return false
    }

    fun isAppInstalled(ctx: Context, packageName: String): Boolean = try {
        ctx.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    fun hasPermission(ctx: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED

    private fun startActivity(ctx: Context, intent: Intent, newTask: Boolean) {
        if (newTask || ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
    }
}
