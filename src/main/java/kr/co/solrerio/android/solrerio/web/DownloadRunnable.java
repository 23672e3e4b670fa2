/*
 * Decides how a download request from the page goes ahead, based on DeviceHelper's network type.
 * Offline shows a toast and stops, mobile-only data asks through a warning dialog, and any other
 * connection asks a plain confirmation. WebBridge.onDownload posts this runnable to the UI thread.
 * Each yes button keeps this runnable and reads its bridge and URL only when clicked, while no
 * just closes the dialog.
 */
package kr.co.solrerio.android.solrerio.web;

import android.app.Activity;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.util.DeviceHelper;

import kr.co.solrerio.android.solrerio.R;

class DownloadRunnable implements Runnable {
    final WebBridge webBridge;
    final String url;

    DownloadRunnable(WebBridge webBridge, String url) {
        this.webBridge = webBridge;
        this.url = url;
    }

    @Override
    public void run() {
        final Activity ac = webBridge.activity;

        // The network type is read when the runnable runs on the UI thread, not when the page made
        // the call.
        DeviceHelper.NetworkType netType = DeviceHelper.INSTANCE.getNetworkType(ac);
        if (netType == DeviceHelper.NetworkType.Offline) {
            Toast.makeText(ac, R.string.video__msg_network_offline, Toast.LENGTH_LONG).show();
        } else if (netType == DeviceHelper.NetworkType.OnlyMobile) {
            // 모바일이면 팝업
            if (webBridge.isActivityAlive()) {
                AlertDialog.Builder alert = new AlertDialog.Builder(ac);
                alert.setMessage(R.string.video__msg_network_mobile);
                alert.setPositiveButton(R.string.etc__yes,
                        new DownloadMobileConfirmListener(this));
                alert.setNegativeButton(R.string.etc__no, null);

                alert.create().show();
            }
        } else {
            // A dialog is built only while the activity is alive; otherwise the request is dropped
            // without any message to the user.
            if (webBridge.isActivityAlive()) {
                AlertDialog.Builder alert = new AlertDialog.Builder(ac);
                alert.setMessage(R.string.video__msg_check_download);
                alert.setPositiveButton(R.string.etc__yes, new DownloadConfirmListener(this));
                alert.setNegativeButton(R.string.etc__no, null);

                alert.create().show();
            }
        }
    }
}
