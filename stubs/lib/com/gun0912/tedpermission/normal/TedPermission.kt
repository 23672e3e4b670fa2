// Stand-in for TedPermission (com.gun0912.tedpermission.normal; its base library 3.4.x is not served):
// the builder checks each permission with ContextCompat.checkSelfPermission against the running
// application and reports granted or the denied list. Asking the user is the device's system prompt,
// so this shows no screen; the texts are kept for that prompt's denied dialog.
package com.gun0912.tedpermission.normal

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.gun0912.tedpermission.PermissionListener

object TedPermission {
    @JvmStatic
    fun create(): Builder = Builder()

    class Builder {
        private var listener: PermissionListener? = null
        private var permissions: Array<out String> = emptyArray()
        var deniedMessage: CharSequence? = null
            private set
        var deniedCloseButtonText = 0
            private set
        var gotoSettingButtonText = 0
            private set

        fun setPermissionListener(listener: PermissionListener) = apply { this.listener = listener }
        fun setPermissions(vararg permissions: String) = apply { this.permissions = permissions }
        fun setDeniedMessage(message: CharSequence?) = apply { deniedMessage = message }
        fun setDeniedCloseButtonText(resId: Int) = apply { deniedCloseButtonText = resId }
        fun setGotoSettingButtonText(resId: Int) = apply { gotoSettingButtonText = resId }

        fun check() {
            val context = Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null) as Context
            val denied = permissions.filter {
                ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
            }
            if (denied.isEmpty()) listener?.onPermissionGranted() else listener?.onPermissionDenied(denied)
        }
    }
}
