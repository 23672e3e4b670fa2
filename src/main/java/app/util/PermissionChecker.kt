/*
 * Runs one runtime-permission request through the TedPermission builder and reports the result
 * once through PermissionCallback. The setters configure the builder, check2 starts the request,
 * and the host calls checkOnPause2 and checkOnResume2 around the request screen. The listener
 * installed in init passes each result into onPermissionCheckFinished. The step field is shared by
 * all of these, and every path ends in finish.
 */
package app.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.util.Log
import app.callback.TaskCallback
import app.core.SyLog
import com.gun0912.tedpermission.PermissionListener
import com.gun0912.tedpermission.normal.TedPermission
import kr.co.solrerio.android.solrerio.MyApplication
import kr.co.solrerio.android.solrerio.R

class PermissionChecker(callback: PermissionCallback?) {

    private val tag = PermissionChecker::class.java.name

    private var callback: PermissionCallback? = callback

    // 0: idle, -1: state check only, 1: requested, 2: paused, 3: result received, 4: finished
    private var step: Int

    /**
     * Created only when a result arrives while paused; finish cancels it and sets it back to null.
     */
    private var delayTask: DelayTask? = null

    /**
     * Replaced by setPermissions and read by finish to derive the granted set, so setPermissions
     * must come before check2.
     */
    private var requestedPermissions: Set<String> = HashSet()

    /**
     * Only a denial writes this, so it stays empty when TedPermission reports that everything was
     * granted.
     */
    private var deniedPermissions: Set<String> = HashSet()

    private val builder: TedPermission.Builder = TedPermission.create()

    interface PermissionCallback {
        fun onCheckFinished(
            isAllGranted: Boolean,
            grantedPermissions: Set<String>,
            deniedPermissions: Set<String>
        )
    }

    /**
     * Sets step 4, cancels any pending delay and reports granted as requested minus denied.
     * Example: requested {CAMERA, RECORD_AUDIO} and denied {RECORD_AUDIO} give isAllGranted false
     * and granted {CAMERA}.
     */
    private fun finish() {
        this.step = 4

        if (this.delayTask != null) {
            this.delayTask?.cancel(true)
            this.delayTask = null
        }

        if (callback == null) return

        val grantedPermissions = HashSet(this.requestedPermissions)
        grantedPermissions.removeAll(this.deniedPermissions)

        val isAllGranted = this.deniedPermissions.isEmpty()
        this.callback?.onCheckFinished(
            isAllGranted,
            grantedPermissions, this.deniedPermissions
        )
        // With the callback cleared, a later finish returns at the null check, for example one
        // caused by a late listener result or by resume after the delay fired. The callback
        // therefore fires at most once.
        this.callback = null
    }

    /**
     * A null list means all granted. A state-only check finishes at once. A result that arrives
     * while paused moves to step 3 and waits for the delay or checkOnResume2, whichever comes
     * first. A result in any other step is logged and finished immediately.
     */
    private fun onPermissionCheckFinished(denied: List<String>?) {
        if (denied != null) {
            this.deniedPermissions = HashSet(denied)
        }

        if (step == -1) {
            finish()
        } else if (step == 2) {
            this.step = 3

            if (this.delayTask == null) {
                this.delayTask = DelayTask(1000, object : TaskCallback {
                    override fun onTaskFinished(task: AsyncTask<*, *, *>?, resultCode: Int) {
                        // finish calls cancel(true), so a completion that arrives after
                        // checkOnResume2 has already finished is ignored.
                        if (task!!.isCancelled) return

                        finish()
                    }
                })
                this.delayTask?.executeTask()
            }
        } else {
            Log.w(tag, "didFinishTedPermissionCheck() : invalid step ($step)")
            finish()
        }
    }

    init {
        this.step = 0

        this.builder.setPermissionListener(object : PermissionListener {
            override fun onPermissionGranted() {
                onPermissionCheckFinished(null)
            }

            override fun onPermissionDenied(deniedPermissions: List<String>) {
                onPermissionCheckFinished(deniedPermissions)
            }
        })
    }

    /**
     * Each setter only forwards to the builder and returns this for chaining; the settings apply
     * at the next check2.
     */
    fun setDeniedCloseButtonText(resId: Int): PermissionChecker {
        this.builder.setDeniedCloseButtonText(resId)

        return this
    }

    fun setDeniedMessage(message: CharSequence?): PermissionChecker {
        this.builder.setDeniedMessage(message)

        return this
    }

    fun setGotoSettingButtonText(resId: Int): PermissionChecker {
        this.builder.setGotoSettingButtonText(resId)

        return this
    }

    fun setPermissions(vararg permissions: String): PermissionChecker {
        this.requestedPermissions = HashSet(listOf(*permissions))
        this.builder.setPermissions(*permissions)

        return this
    }

    /**
     * Only valid from step 0; a second call is logged and forces finish. isOnlyCheckState selects
     * step -1, which finishes on the first listener answer and makes both lifecycle hooks return
     * false.
     */
    fun check2(isOnlyCheckState: Boolean = false) {
        if (this.step != 0) {
            Log.w(tag, "check() : invalid step ($step)")
            finish()
            return
        }

        this.step = if (isOnlyCheckState) -1 else 1

        builder.check()
    }

    /**
     * Returns true while a real request is outstanding and moves step 1 to 2, so a later result
     * waits for resume. Repeated pauses in step 2 stay true; step 0 or 3 is logged and finished.
     */
    fun checkOnPause2(): Boolean {
        if (step == -1 || step == 4) return false
        if (step == 2) return true

        if (step != 1) {
            Log.w(tag, "checkOnPause() : invalid step ($step)")
            finish()
            return false
        }

        this.step = 2
        return true
    }

    /**
     * Ends the check in every active step and returns true only when the result arrived first
     * (step 3). A resume while still paused without a result reports the denied set recorded so
     * far and returns false.
     */
    fun checkOnResume2(): Boolean {
        if (step == -1 || step == 4) return false

        val isResultReceived = step == 3
        if (step != 3) {
            Log.w(tag, "checkOnResume() : invalid step ($step)")
        }

        finish()

        return isResultReceived
    }

    companion object PermissionLabels {
        /**
         * A permission outside these branches leaves stringRes at 0 and yields an empty string.
         */
        private fun getPermissionMessage(permission: String): String {
            var stringRes = 0
            when (permission) {
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.USE_SIP, Manifest.permission.ADD_VOICEMAIL -> stringRes = R.string.app_permission__permission_call_phone
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION -> stringRes = R.string.app_permission__permission_gps
                Manifest.permission.CAMERA -> stringRes = R.string.app_permission__permission_camera
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE -> stringRes = R.string.app_permission__permission_storage
                Manifest.permission.READ_MEDIA_IMAGES,  Manifest.permission.READ_MEDIA_VIDEO -> stringRes = R.string.app_permission__permission_media
                Manifest.permission.RECORD_AUDIO -> stringRes = R.string.app_permission__permission_mic
                Manifest.permission.POST_NOTIFICATIONS -> stringRes = R.string.app_permission__permission_noti
            }

            return if (stringRes <= 0) "" else MyApplication.getAppContext()
                .getString(stringRes)
        }

        /**
         * Prefers the system label of the permission's group. A missing or UNDEFINED group, or any
         * exception such as one for an unknown permission name, leaves name blank so the app
         * string is used instead.
         */
        fun getPermissionLabel(context: Context, permission: String): String {
            var name = ""
            val packageManager = context.packageManager

            try {
                @Suppress("DEPRECATION")
                val info = packageManager.getPermissionInfo(permission, PackageManager.GET_META_DATA)
                val group = info?.group

                if (!group.isNullOrBlank()) {
                    if (group != "android.permission-group.UNDEFINED") {
                        @Suppress("DEPRECATION")
                        val groupInfo = packageManager.getPermissionGroupInfo(group, PackageManager.GET_META_DATA)
                        name = groupInfo.loadLabel(packageManager).toString()
                    } else {
                        SyLog.debug("$permission permission group : $group")
                    }
                }
            } catch (e: Exception) {
                name = ""
                e.printStackTrace()
            }

            if (name.isBlank()) {
                return getPermissionMessage(permission)
            }

            return name
        }

        /**
         * Results go into a set, so permissions that resolve to the same label appear once, for
         * example ACCESS_FINE_LOCATION and ACCESS_COARSE_LOCATION when both fall back to the gps
         * string. Blank labels, and a null or empty array, add nothing.
         */
        fun getPermissionLabels(context: Context, permissions: Array<String>?): Set<String> {
            val labels = HashSet<String>()

            if (!permissions.isNullOrEmpty()) {
                for (permission in permissions) {
                    val label = getPermissionLabel(context, permission)

                    if (label.isBlank()) {
                        continue
                    }

                    labels.add(label)
                }
            }

            return labels
        }
    }
}
