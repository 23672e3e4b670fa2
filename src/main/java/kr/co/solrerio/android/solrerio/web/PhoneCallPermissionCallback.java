/*
 * Receives the CALL_PHONE permission result that PhoneCallRunnable asked for. Only a granted
 * result dials the runnable's number through DeviceHelper, which is also given a not-supported
 * message resource; a denial does nothing.
 */
package kr.co.solrerio.android.solrerio.web;

import java.util.Set;

import app.util.DeviceHelper;

import kr.co.solrerio.android.solrerio.R;

class PhoneCallPermissionCallback implements WebViewActivity.PermissionResultCallback {
    final PhoneCallRunnable runnable;

    PhoneCallPermissionCallback(PhoneCallRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onPermissionResult(boolean granted, Set<?> grantedSet, Set<?> deniedSet) {
        if (granted) {
            DeviceHelper.INSTANCE.dialNumber(runnable.webBridge.activity, runnable.phoneNumber, R.string.etc__msg_not_support_phone_call);
        }
    }
}
