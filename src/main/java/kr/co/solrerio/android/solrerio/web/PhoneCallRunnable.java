/*
 * Run on the UI thread by WebBridge.phoneCall. When the bridge's activity is a WebViewActivity, it
 * requests CALL_PHONE and passes the result to PhoneCallPermissionCallback, which does the
 * dialing. A null activity, or any other type, ends the request without a message.
 */
package kr.co.solrerio.android.solrerio.web;

import android.Manifest;
import android.app.Activity;

class PhoneCallRunnable implements Runnable {
    final WebBridge webBridge;
    final String phoneNumber;

    PhoneCallRunnable(WebBridge webBridge, String phoneNumber) {
        this.webBridge = webBridge;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public void run() {
        final Activity ac = webBridge.activity;
        if (ac == null) return;

        if (!(ac instanceof WebViewActivity)) return;
        final WebViewActivity acWebView = (WebViewActivity)ac;

        acWebView.checkPermissions(
                new String[]{Manifest.permission.CALL_PHONE},
                new PhoneCallPermissionCallback(this));
    }
}
