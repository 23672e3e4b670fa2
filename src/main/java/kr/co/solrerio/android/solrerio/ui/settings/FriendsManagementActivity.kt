/*
 * Lets the user switch automatic game-friend registration, see the last friend sync time and start
 * a manual friend sync. A confirmed sync stops FriendSynchService, runs a SyncController and keeps
 * the screen on until synchListener clears the task and flag and shows a toast; onPause cancels a
 * running sync. The friend-block entry opens BlockFriendsActivity and is visible only when
 * AppConfig.qrEnabled is set.
 */
package kr.co.solrerio.android.solrerio.ui.settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import auth.UserSession
import app.base.BaseActivity
import app.chat.message.AppInfo
import app.util.PermissionChecker
import app.sync.SyncController

import kr.co.solrerio.android.solrerio.AppConfig
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.service.FriendSynchService
import kr.co.solrerio.android.solrerio.unused.BlockFriendsActivity

class FriendsManagementActivity : BaseActivity() {

    private lateinit var autoSynchButton: Button
    private lateinit var autoRegButton: Button
    private var recentSynchDateView: TextView? = null
    private var permissionRequest: PermissionChecker? = null
    private var initialized = false
    /**
     * Non-null while a manual sync runs; onClickSynch ignores taps during that time.
     */
    private var synchTask: SyncController? = null
    private val synchListener = object : SyncController.SyncListener {
        override fun onFinished(notified: Boolean) {
            synchTask = null
            updateRecentSynchDate()
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            Toast.makeText(this@FriendsManagementActivity, R.string.setup__friends_management__msg_finish_synch, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The background service is stopped before the foreground sync starts; the keep-screen-on flag
     * is added only if start returns true, while the task is stored either way.
     */
    private fun showSynchConfirmDialog() {
        AlertDialog.Builder(this)
            .setMessage(R.string.setup__friends_management__msg_ask_f_synch)
            .setPositiveButton(R.string.etc__ok) { _, _ ->
                FriendSynchService.stop()
                synchTask = SyncController(this, true, synchListener).also {
                    if (it.start()) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }
            .setNegativeButton(R.string.etc__cancel, null)
            .create().show()
    }

    /**
     * Shows the stored sync time as local date and time, or an empty string when AppInfo.load
     * returns null.
     */
    private fun updateRecentSynchDate() {
        recentSynchDateView?.text = AppInfo.load()?.run {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(friendsSynchTime))
        } ?: ""
    }

    override fun shouldKeepScreenOn(): Boolean = true

    override fun onResumeSetup() {
        if (permissionRequest?.checkOnResume2() == true) return

        // The button is loaded from UserSession once, on the first resume with no permission
        // request pending; later resumes keep the value on screen.
        if (!initialized && permissionRequest == null) {
            autoRegButton.isSelected = UserSession.getInstance().isAutoRegGameFriend
            initialized = true
        }

        updateRecentSynchDate()
    }

    fun onClickOnOffButton(v: View?) {
        when (v ?: return) {
            autoSynchButton -> {

            }
            autoRegButton -> {
                // The selected state is flipped first and then saved, so the screen and
                // UserSession hold the same value.
                autoRegButton.isSelected = !autoRegButton.isSelected
                UserSession.getInstance().isAutoRegGameFriend = autoRegButton.isSelected
            }
        }
    }

    fun onClickSynch(v: View?) {
        if (v == null || synchTask != null) return

        showSynchConfirmDialog()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        /* Initializing Views */
        setTitleResId(R.string.top_title__setup__friends_management)
        setContentView(R.layout.setup__friends_management_activity)
        autoSynchButton = findViewById(R.id.setup__friends_management__btn_auto_synch)
        autoRegButton = findViewById(R.id.setup__friends_management__btn_auto_reg_game_friend)
        recentSynchDateView = findViewById(R.id.setup__friends_management__tv_recent_f_synch_date)

        findViewById<ViewGroup>(R.id.setup__friends_management__vg_f_block).run {
            setOnClickListener {
                this@FriendsManagementActivity.startActivity(Intent(this@FriendsManagementActivity, BlockFriendsActivity::class.java))
            }
            visibility = if (AppConfig.qrEnabled) View.VISIBLE else View.GONE
        }
    }

    override fun onPause() {
        super.onPause()
        // When the pending permission check reports true, pause returns before cancelling a
        // running sync.
        if (permissionRequest?.checkOnResume2() == true) return
        // Cancelling and clearing the task lets a later tap start a new sync.
        synchTask?.cancel(true)
        synchTask = null
    }
}
