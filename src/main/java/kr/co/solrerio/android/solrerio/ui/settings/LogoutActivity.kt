/*
 * Shows the logged-in user's name and logs out after a confirmation dialog. logout stops friend
 * synchronisation, clears LoginManager, then runs a LogoutTask behind a progress dialog. When the
 * task reports finished, event 33 is dispatched and the screen closes whatever the result code.
 * onPause cancels the task and dismisses the dialog, clearing the same fields the task listener
 * clears.
 */
package kr.co.solrerio.android.solrerio.ui.settings

import android.app.ProgressDialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import util.AsyncJob
import base.BaseActivity
import common.EventDispatcher
import common.WebUrl
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.service.FriendSynchService
import kr.co.solrerio.android.solrerio.web.WebViewActivity
import login.LoginManager
import task.LogoutTask
import callback.TaskListener

class LogoutActivity : BaseActivity() {
    /**
     * Holds the running LogoutTask so onPause can cancel it; it is null when no logout is running.
     */
    private var logoutTask: AsyncTask<*, *, *>? = null
    private var progressDialog: ProgressDialog? = null
    
    override fun initViews() {
        findViewById<TextView>(R.id.logout__tv_id).text = LoginManager.instance.userName
    }
    
    fun onClickLogout(v: View) {
        // Logout runs only from the OK button, and because the dialog is not cancelable, back or
        // an outside tap cannot dismiss it.
        AlertDialog.Builder(this)
                .setMessage(R.string.logout__msg_check_logout)
                .setCancelable(false)
                .setPositiveButton(R.string.etc__ok) { dialog, which -> logout() }
                .setNegativeButton(R.string.etc__cancel, null)
                .show()
    }
    
    fun onClickModifyMemberInfo(v: View) {
        startActivity(Intent(this, WebViewActivity::class.java)
                .putExtra("use", WebUrl.ShopData.MemberModify))
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.logout__activity)
        setTopTitle(R.string.top_title__logout)
    }
    
    override fun onPause() {
        super.onPause()
        // cancel(true) allows the running task to be interrupted, and the field is nulled so a
        // later logout call starts clean.
        logoutTask?.cancel(true)
        logoutTask = null
        progressDialog?.let { progressDialog ->
            if (progressDialog.isShowing) {
                progressDialog.dismiss()
            }
            this.progressDialog = null
        }
    }
    
    fun logout() {
        FriendSynchService.stop()
        // A dialog is created only if none exists, so repeated calls do not stack dialogs.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, null,
                    getString(R.string.logout__msg_logout_ing), false, false)
        }
        val loginManager = LoginManager.instance
        // userSeq is read before clear() so the task receives the sequence of the user being
        // logged out, even though local login state is wiped before the task starts.
        val userSeq = loginManager.userSeq
        loginManager.clear()
        val task: AsyncJob<Void, Void, Void> = LogoutTask(userSeq, object : TaskListener {
            // resultCode is ignored: on success or failure alike, the listener dismisses the
            // dialog, broadcasts event 33 and finishes the activity.
            override fun onTaskFinished(task: AsyncTask<*, *, *>?, resultCode: Int) {
                this@LogoutActivity.logoutTask = null
                progressDialog?.let { progressDialog ->
                    if (progressDialog.isShowing) {
                        progressDialog.dismiss()
                    }
                    this@LogoutActivity.progressDialog = null
                }
                EventDispatcher.instance.dispatch(33, null)
                this@LogoutActivity.finish()
            }
        })
        logoutTask = task
        task.start()
    }
}
