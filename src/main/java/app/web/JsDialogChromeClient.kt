/*
 * Shows JavaScript alert and confirm calls as an AlertDialog on the weakly held activity, and
 * prompt calls as a JsPromptDialogFragment. dialogRef weakly tracks the open alert or confirm
 * dialog. A second one that arrives while a dialog is showing falls back to WebView's default
 * handling instead of stacking. The button listeners resolve the JsResult, dismiss the dialog and
 * clear dialogRef. The dismiss listener also clears it, so the next call can show a dialog again.
 */
package app.web

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.webkit.ConsoleMessage
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import app.core.SyLog
import java.lang.ref.WeakReference
import kr.co.solrerio.android.solrerio.R

// 자바스크립트 alert/confirm/prompt 를 앱 다이얼로그로 보여주는 WebChromeClient
open class JsDialogChromeClient(private val activityRef: WeakReference<*>) : WebChromeClient() {
    /**
     * Null, or a cleared referent, means no alert or confirm dialog is open.
     */
    var dialogRef: WeakReference<*>? = null

    private fun showDialog(isAlert: Boolean, view: WebView?,
                           url: String?, message: String?, result: JsResult?): Boolean{
        // If the activity has been collected or a dialog is still open, the default superclass
        // handler takes over, which returns false and leaves the JS call to WebView.
        val activity = activityRef.get() as FragmentActivity?
        val dialog = dialogRef?.get() as AlertDialog?

        if (activity == null || dialog != null) {
            SyLog.warnWithTag("OK_web", "activity release or alert is not null")
            return if (isAlert) {
                super.onJsAlert(view, url, message, result);
            } else {
                super.onJsConfirm(view, url, message, result);
            }
        }

        // Not cancelable, so back press or an outside touch cannot close it without a button
        // resolving the JsResult.
        val alert = AlertDialog.Builder(activity)
            .setTitle(R.string.solrerio_app__name)
            .setMessage(message ?: "")
            .setOnDismissListener { dialogRef = null }
            .setPositiveButton(R.string.etc__ok, ConfirmClickListener(result, this))
            .setCancelable(false)
        if (!isAlert) { // confirm인경우 cancel 버튼 추가
            alert.setNegativeButton(R.string.etc__cancel, CancelClickListener(result, this))
        }
        val newDialog: Dialog = alert.create()
        // Stored before show, so an alert fired while this one is visible takes the fallback path
        // above.
        dialogRef = WeakReference(newDialog)
        newDialog.show()
        // Returning true tells WebView the app owns the dialog and will call confirm or cancel on
        // result.
        return true
    }

    // 스크린 콘솔로그가 필요할시에 사용함
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        return super.onConsoleMessage(consoleMessage)
    }

    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        SyLog.infoWithTag("OK_web", "onJsAlert:$url")
        return showDialog(true,view, url, message,result)
    }

    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        SyLog.infoWithTag("OK_web", "onJsConfirm:$url")
        return showDialog(false,view, url, message,result)
    }

    override fun onJsPrompt(
        view: WebView?,
        url: String?,
        message: String?,
        defaultValue: String?,
        result: JsPromptResult?
    ): Boolean {
        SyLog.infoWithTag("OK_web", "onJsPrompt:$url")

        // Prompts are not tracked by dialogRef; JsPromptDialogFragment.show removes any prompt
        // fragment already shown under its tag.
        var activity = activityRef.get() as FragmentActivity?
        if (activity == null) {
            SyLog.warnWithTag("OK_web", "activity release or promptDlg not null")
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
        val param = JsPromptParam()
        // Blank text keeps JsPromptParam's empty default, which makes the fragment hide its
        // message view.
        if (!message.isNullOrBlank()) param.message = message
        if (!defaultValue.isNullOrBlank()) param.inputDefault = defaultValue
        JsPromptDialogFragment.show(activity, result, param)
        return true
    }

    override fun onReceivedIcon(view: WebView?, icon: Bitmap?) {
        super.onReceivedIcon(view, icon)
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
    }

    //******* 확인 다이얼 로그 버튼 콜백 함수 *******//
    class ConfirmClickListener(private val result: JsResult?,
                               private val chrome: JsDialogChromeClient): DialogInterface.OnClickListener {

        /**
         * Confirms first so the page's JS resumes, then dismisses and clears dialogRef so later
         * alerts can show.
         */
        override fun onClick(di: DialogInterface?, i: Int) {
            this.result?.confirm()
            chrome.dialogRef?.get()?.let { dialog ->
                (dialog as AlertDialog).dismiss()
            }
            chrome.dialogRef = null
        }
    }

    //******* 취소 다이얼 로그 버튼 콜백 함수 *******//
    class CancelClickListener(private val result: JsResult?,
                              private val chrome: JsDialogChromeClient): DialogInterface.OnClickListener {

        override fun onClick(di: DialogInterface?, i: Int) {
            // cancel makes the page's confirm() return false.
            this.result?.cancel()
            chrome.dialogRef?.get()?.let { dialog ->
                (dialog as AlertDialog).dismiss()
            }
            chrome.dialogRef = null
        }
    }
}
