/*
 * Receives Firebase Cloud Messaging data messages and routes them by the "push_type" field of the
 * JSON string stored under the "data" key. Every message must first pass isValidPush, which needs
 * the installed version name and a saved version in "PrefAppData", and needs
 * compareVersions(saved, installed) not to return -1. Type 100 then goes to handleSystemPush,
 * which may build a notification through showNotification. Type 200 is parsed into a PushPacket
 * and handed to the PushHandler singleton. Test pushes are dropped outside DEBUG builds, and
 * onNewToken only blanks the stored token.
 */
package kr.co.solrerio.android.solrerio.push

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import app.core.AppModeChecker
import app.core.AppStateMonitor
import app.core.SyLog
import kr.co.solrerio.android.solrerio.AppConfig
import kr.co.solrerio.android.solrerio.MyApplication
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.ui.IntroActivity
import org.json.JSONException
import org.json.JSONObject
import app.push.SystemPush
import app.common.AppPrefs
import app.common.PrefsHelper
import app.util.GeometryHelper

class FcmService : FirebaseMessagingService() {
    /**
     * Returns false when package info cannot be read, when the version name is blank, when no
     * saved version is found, or when compareVersions(saved, installed) returns -1. Only after all
     * of these checks does an empty data map decide the result.
     */
    private fun isValidPush(mapData: Map<String, String>): Boolean {
        // 1. 패키지 버전 체크
        val strPackageVer: String?
        try {
            val info = this.packageManager.getPackageInfo(this.packageName, 0)
            strPackageVer = info.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            return false
        }

        if (strPackageVer.isNullOrBlank()) {
            return false
        }

        // A missing prefs file gives null, and a present file without the key gives "". Both fail
        // the blank check below.
        val strSavedVer = if (PrefsHelper.prefsFileExists(this, "PrefAppData"))
            this.getSharedPreferences("PrefAppData", Context.MODE_PRIVATE)
                .getString("PkAdAppVersion", "")
        else null

        if (strSavedVer.isNullOrBlank() || GeometryHelper.compareVersions(strSavedVer, strPackageVer) == -1) {
            return false
        }

        // 2. 푸시 데이터 체크
        return if (mapData.isEmpty()) {
            SyLog.debug("empty message")
            false
        } else true
    }

    /**
     * Shows one notification for a system push, and shows nothing when both title and message are
     * blank. Tapping it always opens IntroActivity with the SystemPush in the
     * "NotificationSystemPush" extra.
     */
    private fun showNotification(context: Context, pushInfo: SystemPush) {
        var strTitle: String? = pushInfo.getAlertTitle()
        var strMsg: String? = pushInfo.getAlertMessage()
        if (strTitle.isNullOrBlank() && strMsg.isNullOrBlank()) {
            SyLog.debug("notification data is empty")
            return
        }

        // 샤링 주소가 있고 백그라운드 모드이면 bump 를 걸어준다.
        val strJumpUrl = pushInfo.getPopupUrl()
        if (!strJumpUrl.isNullOrBlank() && AppStateMonitor.isBackground()) {
            MyApplication.instance.incrementBadgeCount()
        }

        // 인텐트 연결
        val intent = Intent(context, IntroActivity::class.java)
        intent.putExtra("NotificationSystemPush", pushInfo)

        // PendingIntent 플래그를 구한다.
        val pendingFlags =
            GeometryHelper.withFlags(
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        // Request code 0 with FLAG_UPDATE_CURRENT means any later notification that targets
        // IntroActivity with the same request code reuses this PendingIntent and replaces its
        // extras.
        val pendingIntent = PendingIntent.getActivity(
            context, 0 /* Request code */,
            intent,
            pendingFlags
        )

        //
        // Android 8.0 노티에서 추가된 컨셉 추가
        // 추가하지 않으면 푸시가 와도 확인할 수 없다.
        //
        val channelId = "DefaultNotiCh1"
        val notificationBuilder = NotificationCompat.Builder(context, channelId)

        // 타이틀을 설정
        if (!strTitle.isNullOrBlank()) {
            notificationBuilder.setContentTitle(strTitle)
        } else {
            strTitle = null
        }

        // 메시지를 설정
        if (!strMsg.isNullOrBlank()) {
            notificationBuilder.setContentText(strMsg)
        } else {
            // The both-blank case returned earlier, so a blank message here implies a non-blank
            // title, and the ticker falls back to it. With title "T" and message "M" the ticker is
            // "M". With only "T" the ticker is "T".
            strMsg = strTitle
        }

        // 티커 설정
        if (!strMsg.isNullOrBlank()) {
            notificationBuilder.setTicker(strMsg)
        }

        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher) // 아이콘 설정
            .setAutoCancel(true) // 선택시 자동으로 삭제되도록 설정.
            .setContentIntent(pendingIntent) // 알림 실행 시 Intent

        // 디폴트 컨피그를 지정할 수 있다.
        // 사운드 / 진동
        val notification = notificationBuilder.build()
        // Sound and vibration are OR-ed onto whatever defaults the builder produced, rather than
        // replacing them.
        notification.defaults =
            notification.defaults or (Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The fixed ID 65 makes each new system-push notification replace the previous one instead
        // of stacking.
        notificationManager.notify(65 /* ID of notification */, notification)
    }

    /**
     * Takes the push through parsing, alert validity and a duplicate check against keys in
     * "PrefSystemPush", then shows it only if the user's system-notification setting is on. Any
     * failed step drops the push silently. This method reads the duplicate key but never writes
     * it.
     */
    private fun handleSystemPush(customDataString: String?) {
        val pushInfo = SystemPush()
        val bRet = pushInfo.parseJsonString(true, customDataString)
        if (!bRet) {
            return
        }
        if (!pushInfo.isAlertValid()) {
            return
        }
        val context = this.applicationContext
        if (context.getSharedPreferences(
                "PrefSystemPush",
                Context.MODE_PRIVATE
            ).contains(pushInfo.getPushIdString())
        ) {
            SyLog.debug("system push is already existed.")
            return
        }

        // 유저 설정을 확인한다.
        if (AppPrefs.isSystemNotificationEnabled(context)) {
            showNotification(context, pushInfo)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        SyLog.debug("onMessageReceived : $message")

        val from = message.from
        val data = message.data
        SyLog.debug("from : $from")
        SyLog.debug("data : ${message.data}")

        //
        // 유효한 푸시인가 체크한다.
        //
        if (!isValidPush(data)) {
            SyLog.error("invalid push")
            return
        }

        // pushType stays -1 when "data" is missing or blank, or when parsing throws before
        // push_type is read, and it then falls to the unknown-type branch.
        var pushType = -1
        var isTest = false
        var customDataString: String? = null

        //
        // 데이터 필드
        //
        try {
            customDataString = data["data"]

            if (!customDataString.isNullOrBlank()) {
                SyLog.debug("customDataString:$customDataString")
                val jo = JSONObject(customDataString)
                if (jo.has("push_type")) {
                    pushType = jo.getInt("push_type")
                } else {
                    // A JSON payload without "push_type" is treated as a device push.
                    pushType = 200
                }

                if (jo.has("is_test")) {
                    isTest = jo.getBoolean("is_test")
                }
            }
        } catch (e: JSONException) {
            // A failure after push_type was read keeps that type. For example,
            // {"push_type":100,"is_test":"x"} leaves pushType 100 and isTest false, so the push is
            // still handled.
            e.printStackTrace()
        }

        // 테스트 푸시는 DEBUG 모드가 아니면 무시된다.
        if (isTest && AppConfig.mode != AppModeChecker.BuildMode.DEBUG) {
            SyLog.info("test push(build mode:" + AppConfig.mode + ")")
            return
        }

        when (pushType) {
            100 -> // 시스템 푸시
                handleSystemPush(customDataString)
            200 -> {
                // 기기 푸시
                var packet: PushPacket? = null
                try {
                    // The !! cannot fail, because pushType becomes 200 only inside the non-blank
                    // branch above. If fromJson throws on a malformed or invalid packet, packet
                    // stays null and nothing is dispatched.
                    val parsed = PushPacket.fromJson(customDataString!!)
                    SyLog.debug("packet:\n$parsed")
                    packet = parsed
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // 핸들러로 패킷 전달
                packet?.let { PushHandler.getOrCreate().dispatchPacket(it) }
            }
            else -> SyLog.error("unknown push type:$pushType")
        }
    }

    /**
     * The new token is not stored here. An existing saved token is replaced with an empty string,
     * and nothing is written when the key is absent.
     */
    override fun onNewToken(token: String) {
        SyLog.info("new fcm token")

        val preferences = this.getSharedPreferences(
            "PrefAppData", Context.MODE_PRIVATE
        )
        if (preferences.contains("PkAdPushToken")) {
            // 저장된 푸시 토큰을 비운다.
            val editor = preferences.edit()
            editor.putString("PkAdPushToken", "")
            editor.apply()
        }
    }
}
