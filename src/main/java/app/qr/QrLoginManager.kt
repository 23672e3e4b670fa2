/*
 * Runs a QR-code driven login or authorization from a scanned string. start() shows a cancellable
 * progress dialog and runs QrDecodeTask. Its callback chains QrLoginTask or UdrkAuthTask, chosen
 * by the decoder's type. Every finish path ends in showResult, which picks the text and the next
 * action, releases the task, fragment reference and dialog, calls the finish listener with null,
 * and then shows a toast or dialog. currentTask is the shared handle that cancel() and
 * releaseTask() stop, and the weakly held fragment decides whether a dialog can be shown at all.
 */
package app.qr

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.os.AsyncTask
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.callback.MapCallback
import app.callback.TaskCallback
import app.common2.AppConstants
import app.core.BaseApplication
import app.core.ExecutorTask
import app.core.UiHelper
import app.download.AppSettings
import app.util.AppUtils
import java.lang.ref.WeakReference
import kr.co.solrerio.android.solrerio.AppConfig
import kr.co.solrerio.android.solrerio.MyApplication
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.ui.ExitAppCompatActivity

internal class QrLoginManager(
        private val _wrFragment: WeakReference<Fragment>,
        private val _qrCode: String,
        private val _finishListener: MapCallback
) {
    /**
     * Makes a second start() call do nothing; nothing resets it, so an instance runs its flow
     * once.
     */
    private var started = false

    /**
     * Held weakly so the manager does not keep the dialog alive; releaseTask dismisses it if it is
     * still showing.
     */
    private var progressDialogRef: WeakReference<ProgressDialog>? = null
    /**
     * The single task in flight, first the decode and then the login or auth task; each callback
     * clears it before chaining, so cancel() only ever stops a running task.
     */
    private var currentTask: ExecutorTask<*, *, *>? = null
    private val decodeFinishListener = object : TaskCallback {
        override fun onTaskFinished(task: AsyncTask<*, *, *>, taskId: Int) {
            currentTask = null

            (task as? QrDecodeTask)?.getDecoder()?.also { decoder ->
                if (decoder.getType() == QrLoginHelper.LoginType.NATURE_LOGIN && decoder is NatureQrDecoder) {
                    val loginTask = QrLoginTask(decoder, loginFinishListener)
                    currentTask = loginTask
                    loginTask.executeTask()
                    // Returning skips the invalid-code result below; the chained task's own
                    // listener reports the outcome instead.
                    return
                }

                if (decoder.getType() == QrLoginHelper.LoginType.UDRK_AUTH && decoder is UdrkQrDecoder) {
                    val authTask = UdrkAuthTask(decoder, udrkFinishListener)
                    currentTask = authTask
                    authTask.executeTask()
                    return
                }
            }

            // Reached when the task is not a QrDecodeTask, it has no decoder, or the decoder's
            // type and class match neither branch.
            showResult(QrLoginHelper.LoginResult.INVALID_QR_CODE)
        }
    }

    private val loginFinishListener = object : TaskCallback {
        override fun onTaskFinished(task: AsyncTask<*, *, *>, taskId: Int) {
            // These defaults survive when the task is not a QrLoginTask, and the blank text makes
            // showResult substitute the generic failure message.
            var loginResult = QrLoginHelper.LoginResult.FAIL_UNKNOWN
            var resultText = ""
            if (task is QrLoginTask) {
                loginResult = task.getResult()
                resultText = task.getResultText()
            }

            currentTask = null

            showResult(loginResult, resultText)
        }
    }

    private val udrkFinishListener = object : TaskCallback {
        override fun onTaskFinished(task: AsyncTask<*, *, *>, taskId: Int) {
            var loginResult = QrLoginHelper.LoginResult.FAIL_UNKNOWN
            var resultText = ""
            if (task is UdrkAuthTask) {
                loginResult = task.getResultCode()
                resultText = task.getMessage()
            }

            currentTask = null

            showResult(loginResult, resultText)
        }
    }

    /**
     * Called from showResult before anything is displayed, so after any result the fragment
     * reference is cleared and a later showResult falls back to the application context.
     */
    private fun releaseTask() {
        currentTask?.also {
            it.cancel(true)
            currentTask = null
        }

        _wrFragment.clear()

        progressDialogRef?.also { dialogRef ->
            dialogRef.get()?.also { dialog ->
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
            }
            dialogRef.clear()
            progressDialogRef = null
        }
    }

    /**
     * The action selects the presentation: 0 is an OK dialog, 1 a toast, 2 an update dialog and 3
     * a restart dialog; the branches below can override theAction.
     */
    private fun showResult(resultCode: QrLoginHelper.LoginResult, resultText: String = "", theAction: Int = 0) {
        var action = theAction
        var text = resultText

        // Without a live fragment activity the application context is used and a toast is forced,
        // because an AlertDialog needs an activity context.
        val currentActivity = _wrFragment.get()?.activity ?: MyApplication.getAppContext().also {
            action = 1
        }

        // Text supplied by a task is kept; only blank text is replaced by a message chosen from
        // the result code. STOP also forces a toast.
        if (text.isBlank()) {
            when (resultCode) {
                QrLoginHelper.LoginResult.SUCCESS -> R.string.qrcode_login__msg_login_success
                QrLoginHelper.LoginResult.ALREADY_LOGGED_IN -> R.string.qrcode_login__msg_login_fail_already_login
                QrLoginHelper.LoginResult.INVALID_QR_CODE -> R.string.qrcode_login__msg_invalid_code
                QrLoginHelper.LoginResult.STOP -> {
                    action = 1
                    R.string.etc__msg_cancel_task
                }
                else -> R.string.qrcode_login__msg_login_fail
            }.also {
                if (it > 0) {
                    text = currentActivity.getString(it)
                }
            }
        }

        // A token failure offers a restart when a dialog can be shown. Other failures offer an
        // update when one is available and there is text to extend.
        if (resultCode == QrLoginHelper.LoginResult.INVALID_ACC_TOKEN) {
            if (action != 1) action = 3
        } else if (resultCode !in arrayOf(QrLoginHelper.LoginResult.STOP, QrLoginHelper.LoginResult.SUCCESS) &&
                AppSettings.getUpdateAvailability() != AppConstants.Availability.None &&
                text.isNotBlank()
        ) {
            // Example: a FAIL_UNKNOWN result with an update available and a live fragment moves
            // from action 0 to 2 and gets the update hint appended; without the fragment it stays
            // a toast carrying the same extended text.
            if (action != 1) action = 2
            text += currentActivity.getString(R.string.qrcode_login__msg_login_fail_need_update)
        }

        // Releasing first means the progress dialog is gone before the result appears and a later
        // cancel() finds no task to stop.
        releaseTask()

        _finishListener.onResult(null)

        QrLoginHelper.instance.logMessage("""QrLogin result:$resultCode, nextAction:$action""")

        when (action) {
            1 -> {
                UiHelper.showToast(currentActivity, text)
            }

            2 -> {
                AlertDialog.Builder(currentActivity)
                        .setMessage(text)
                        .setNegativeButton(R.string.etc__close, null).also { builder ->
                            if (AppConfig.startPage.equals("playstore", true)) {
                                // The update button is added only when AppConfig.startPage equals
                                // "playstore" ignoring case; otherwise the dialog offers just
                                // Close.
                                builder.setPositiveButton(R.string.etc__update, UpdateClickListener(currentActivity))
                            }
                        }
                        .create().show()
            }

            3 -> {
                AlertDialog.Builder(currentActivity)
                        .setMessage(text)
                        .setNegativeButton(R.string.etc__close, null)
                        .setPositiveButton(R.string.etc__app_restart, ExitClickListener())
                        .create().show()
            }

            0 -> {
                AlertDialog.Builder(currentActivity)
                        .setMessage(text)
                        .setPositiveButton(R.string.etc__ok, null)
                        .create().show()
            }
        }
    }

    /**
     * Backing out of the progress dialog takes the same path as an explicit cancel().
     */
    private fun onDialogCancel(dialog: DialogInterface) {
        cancel()
    }

    fun start() {
        if (started) {
            return
        }

        started = true

        QrLoginHelper.instance.logMessage("""qrCode:$_qrCode""")


        // An empty code is reported before any dialog or task is created.
        if (_qrCode.isEmpty()) {
            showResult(QrLoginHelper.LoginResult.INVALID_QR_CODE)
            return
        }

        _wrFragment.get()?.also { fragment ->
            fragment.requireActivity().also { activity ->
                val message = activity.getString(R.string.qrcode_login__msg_doing_login)
                // Cancelable but not on an outside touch, so only a back press cancels it, which
                // routes through onDialogCancel to cancel().
                val progressDialog = ProgressDialog.show(activity, null, message, false, true).apply {
                    setCanceledOnTouchOutside(false)
                    setOnCancelListener(::onDialogCancel)
                }

                progressDialogRef = WeakReference(progressDialog)
            }
        }

        QrDecodeTask(
            _qrCode,
            decodeFinishListener
        ).also {
            // Stored before execution so cancel() can stop the decode while it runs.
            currentTask = it
        }.executeTask()
    }

    /**
     * Stops any running task and reports STOP, which shows a cancellation toast and releases the
     * dialog and fragment reference.
     */
    fun cancel() {
        currentTask?.also {
            it.cancel(true)
            currentTask = null
        }

        showResult(QrLoginHelper.LoginResult.STOP)
    }

    private class UpdateClickListener(private val context: Context) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            // Opens the store page for this app's own package name.
            AppUtils.openAppStore(context, context.packageName)
        }
    }

    private class ExitClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            // Restarts the app with the EXIT restart type, targeting ExitAppCompatActivity.
            MyApplication.instance.restartApp(BaseApplication.RestartType.EXIT, ExitAppCompatActivity::class, null)
        }
    }
}
