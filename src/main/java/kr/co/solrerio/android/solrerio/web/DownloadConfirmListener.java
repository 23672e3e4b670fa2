/*
 * Positive-button handler for the download confirmation that DownloadRunnable shows on a
 * non-mobile connection. A click takes the bridge's activity as a WebViewActivity and downloads
 * the runnable's URL.
 */
package kr.co.solrerio.android.solrerio.web;

import android.content.DialogInterface;

class DownloadConfirmListener implements DialogInterface.OnClickListener {
    final DownloadRunnable downloadRunnable;

    DownloadConfirmListener(DownloadRunnable downloadRunnable) {
        this.downloadRunnable = downloadRunnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final WebViewActivity acWebView = (WebViewActivity)downloadRunnable.webBridge.activity;
        acWebView.downloadFile(downloadRunnable.url);
    }
}
