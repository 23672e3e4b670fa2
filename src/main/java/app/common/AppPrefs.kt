/*
 * Keeps app settings in SharedPreferences. The two notification options live in PrefEtcOption. On
 * Android 13 or later, reading or setting either one forces it off, and stores it off, whenever
 * POST_NOTIFICATIONS is not granted. migratePrefs compares the version recorded in PrefAppData
 * with the running one. On a first run or an upgrade it resets cached check values in PrefEtcData,
 * runs the per-version cleanups and then records the current version. ensureDeviceId writes a
 * generated id into PrefAppData once and keeps it from then on.
 */
package app.common

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import app.core.DeviceFeatures
import app.core.SyLog
import app.util.GeometryHelper
import auth.UserSession
import kr.co.solrerio.android.solrerio.MyApplication

object AppPrefs {
    fun init(ctx: Context) {
    }

    // etc prefs
    fun isSystemNotificationEnabled(ctx: Context): Boolean {
        // The option defaults to true when it was never stored. Reading can also write: an on
        // value without the permission is saved as false. Granting the permission later does not
        // turn the option back on, so the user has to set it again.
        val pref = ctx.getSharedPreferences("PrefEtcOption", Activity.MODE_PRIVATE)
        var isShow = pref.getBoolean("ShowSystemNotification", true)
        // android 13 permission check
        if (DeviceFeatures.instance.isAndroid13OrLater()) {
            val isGranted = ContextCompat.checkSelfPermission(ctx, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED
            if (isShow && !isGranted) {
                SyLog.debug("system noti show option is on. but, noti permission is not granted. correct option off")
                isShow = false
                val editor = pref.edit()
                editor.putBoolean("ShowSystemNotification", isShow)
                editor.apply()
            }
        }
        return isShow
    }
    fun isChatNotificationEnabled(ctx: Context): Boolean {
        // This applies the same rule as the system option to the ShowChatNotification key in the
        // same preferences file.
        val pref = ctx.getSharedPreferences("PrefEtcOption", Activity.MODE_PRIVATE)
        var isShow = pref.getBoolean("ShowChatNotification", true)
        // android 13 permission check
        if (DeviceFeatures.instance.isAndroid13OrLater()) {
            val isGranted = ContextCompat.checkSelfPermission(ctx, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED
            if (isShow && !isGranted) {
                SyLog.debug("chat noti show option is on. but, noti permission is not granted. correct option off")
                isShow = false
                val editor = pref.edit()
                editor.putBoolean("ShowChatNotification", isShow)
                editor.apply()
            }
        }
        return isShow
    }
    fun setSystemNotificationEnabled(ctx: Context, isOn: Boolean): Boolean {
        val pref = ctx.getSharedPreferences("PrefEtcOption", Activity.MODE_PRIVATE)
        // The method returns the value it actually stores, which can differ from isOn. Asking for
        // true on Android 13 or later without the permission stores and returns false, so callers
        // should update their UI from the result.
        var isShow = isOn
        if (DeviceFeatures.instance.isAndroid13OrLater()) {
            val isGranted = ContextCompat.checkSelfPermission(ctx, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED
            if (isShow && !isGranted) {
                SyLog.debug("system noti show option is on. but, noti permission is not granted. correct option off")
                isShow = false
            }
        }
        val editor = pref.edit()
        editor.putBoolean("ShowSystemNotification", isShow)
        editor.apply()
        return isShow
    }
    fun setChatNotificationEnabled(ctx: Context, isOn: Boolean): Boolean {
        val pref = ctx.getSharedPreferences("PrefEtcOption", Activity.MODE_PRIVATE)
        // This mirrors setSystemNotificationEnabled for the chat key, with the same
        // stored-and-returned result.
        var isShow = isOn
        if (DeviceFeatures.instance.isAndroid13OrLater()) {
            val isGranted = ContextCompat.checkSelfPermission(ctx, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED
            if (isShow && !isGranted) {
                SyLog.debug("chat noti show option is on. but, noti permission is not granted. correct option off")
                isShow = false
            }
        }
        val editor = pref.edit()
        editor.putBoolean("ShowChatNotification", isShow)
        editor.apply()
        return isShow
    }

    // ad prefs
    fun migratePrefs(ctx: Context) {
        val adPref = ctx.getSharedPreferences("PrefAppData", Activity.MODE_PRIVATE)
        val currentVersion = MyApplication.instance.verName
        val prevVersion = adPref.getString("PkAdAppVersion", "") ?: ""
        // A result of -1 is taken to mean the recorded version is older than the running one.
        val isUpdated = GeometryHelper.compareVersions(prevVersion, currentVersion) == -1
        // Nothing runs when a version is recorded and it is not older than the current one, so
        // later launches of the same version skip the migration. A missing or blank recorded
        // version, as on first install, falls through.
        if (!prevVersion.isNullOrBlank() && !isUpdated) return
        // migrate etc prefs
        val pref = ctx.getSharedPreferences("PrefEtcData", Activity.MODE_PRIVATE)
        val editor = pref.edit()
        // FirstInfoCheck는 항상 초기화
        editor.putLong("AppFirstInfoCheck.LastTime", -1L)
        // CountryCheck는 항상 초기화
        editor.putLong("CountryCheck.LastTime", -1L)
        // VersionCheck 초기화
        editor.putString("VersionCheck.LatestVersion", "")
        editor.putString("VersionCheck.MinVersion", "")
        editor.putInt("VersionCheck.MinOsVersion", Int.MAX_VALUE)
        editor.apply()
        // migrate updated version
        val adEditor = adPref.edit()
        if (prevVersion.isNullOrBlank()) {
            SyLog.debug("[PREF] first install")
        }
        if (isUpdated) {
            SyLog.debug("[PREF] app version updated")
            // Each block below compares the recorded version on its own, so the steps add up.
            // Upgrading from 1.4.0 runs all four blocks, while upgrading from 2.0.3 runs only the
            // 2.0.4 block.
            if (GeometryHelper.compareVersions(prevVersion, "1.4.9") == -1) {
                SyLog.debug("[PREF] update : ${prevVersion} => 1.4.9")
                // Upgrading from below 1.4.9 also ends the user session through logout(true),
                // besides clearing the two check timestamps.
                UserSession.getInstance().logout(true)
                // check time 항목들 초기화
                val keys = arrayOf<String>("VersionCheck.LastTime", "SystemPushPopup.CheckLastTime")
                keys.forEach { key ->
                    if (pref.contains(key)) {
                        editor.remove(key)
                    }
                }
                editor.apply()
            }
            if (GeometryHelper.compareVersions(prevVersion, "2.0.0") == -1) {
                if (pref.contains("MyVideo.MoveMenuGuide")) {
                    editor.remove("MyVideo.MoveMenuGuide")
                    editor.apply()
                }
            }
            if (GeometryHelper.compareVersions(prevVersion, "2.0.3") == -1) {
                // This step clears a key in PrefUserData, not in PrefEtcData like the other steps.
                val prefUser = ctx.getSharedPreferences("PrefUserData", Activity.MODE_PRIVATE)
                val editorUser = prefUser.edit()
                val keys = arrayOf<String>("UserFavoriteShop")
                keys.forEach { key ->
                    if (prefUser.contains(key)) {
                        editorUser.remove(key)
                        editorUser.apply()
                    }
                }
            }
            if (GeometryHelper.compareVersions(prevVersion, "2.0.4") == -1) {
                if (pref.contains("CountryCheck.LastSystemCode")) {
                    editor.remove("CountryCheck.LastSystemCode")
                    editor.apply()
                }
            }
        }
        // update current version to ad preferences
        adEditor.putString("PkAdAppVersion", currentVersion)
        adEditor.apply()
    }

    fun ensureDeviceId(ctx: Context) {
        val adPref = ctx.getSharedPreferences("PrefAppData", Activity.MODE_PRIVATE)
        val deviceId = adPref.getString("PkAdDeviceId", "")
        // An existing non-blank id is kept, so the id stays the same across launches and upgrades.
        // Only a missing or blank value leads to a new one.
        if (!deviceId.isNullOrBlank()) return
        var uuid = GeometryHelper.newUuid(true)
        // The stored id is capped at 64 characters.
        if (uuid.length > 64) uuid = uuid.take(64)
        val editor = adPref.edit()
        editor.putString("PkAdDeviceId", uuid)
        editor.apply()
    }
}
