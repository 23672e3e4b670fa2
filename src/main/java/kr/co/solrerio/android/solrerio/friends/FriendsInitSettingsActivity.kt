/*
 * Drives the friends setup screen. On the first refresh it copies the played-friends preference
 * onto its button and, if friends linking is already enabled, starts an activation; tapping an
 * unselected contact button also starts one. Each activation is a FriendsActivationTask whose
 * callback goes to onActivationFinished, which finishes the screen on success or shows a failure
 * dialog. The screen stays on while a task runs, and onPause cancels the task unless
 * activationState reports a persistent activation.
 */
package kr.co.solrerio.android.solrerio.friends

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import activation.ActivationRequest
import helper.DialogHelper
import base.BaseActivity
import settings.FriendsSettings
import kr.co.solrerio.android.solrerio.R
import login.LoginManager
import task.FriendsActivationTask

class FriendsInitSettingsActivity : BaseActivity() {

    private val contactFriendsButton by lazy { findViewById<Button>(R.id.fisaContactFriendsLinkBtn) }
    private val playedFriendsButton by lazy { findViewById<Button>(R.id.fisaPlayedFriendsLinkBtn) }

    private var activationState: ActivationRequest? = null
    private var activationTask: FriendsActivationTask? = null
    private var initialized: Boolean = false

    /**
     * Built once per activity and given to each task, so results always reach onActivationFinished
     * for this instance.
     */
    private val activationCallback = FriendsActivationTask.ActivationCallback { success ->
        onActivationFinished(this@FriendsInitSettingsActivity, success)
    }

    private fun activateIfNeeded(isNextAction: Boolean) {
        beginActivation()
    }

    /**
     * Each call creates a new task and overwrites any earlier reference.
     */
    private fun beginActivation() {
        activationTask = FriendsActivationTask(this, activationCallback)
        // The screen is kept on only when the task starts. Otherwise a dialog is shown and the
        // reference is dropped, so activationTask stays null.
        if (activationTask!!.start()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            DialogHelper.show(this, R.string.freinds_fm__setup__msg_impossible_activation, R.string.etc__ok, null)
            activationTask = null
        }
    }

    /**
     * The task reference is dropped first so onPause no longer cancels a finished task. The
     * keep-screen-on flag is cleared on both outcomes.
     */
    private fun onActivationFinished(activity: FriendsInitSettingsActivity, activationSucceed: Boolean) {
        activity.activationTask = null
        if (activationSucceed) {
            finish()
        } else {
            DialogHelper.show(activity, R.string.freinds__setup__msg_activation_fail, R.string.etc__ok, null)
        }
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun allowsBackNavigation(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTopTitle(R.string.top_title__friends_setup)
        setContentView(R.layout.friends__init_settings_activity)
    }

    override fun onPause() {
        super.onPause()

        // A persistent activation is left running across pauses.
        if (activationState?.isPersistent == true) {
            return
        }

        // Cancel a running activation when the screen leaves the foreground
        activationTask?.let {
            it.cancel(true)
            activationTask = null
        }
    }

    override fun onRefresh() {
        // Nothing is refreshed while an activation is in progress.
        if (activationState?.isRunning == true) {
            return
        }

        // 첫 설정 실행 시
        if (!initialized && activationState == null) {
            // initialized limits this block to one run per instance.
            playedFriendsButton.isSelected = LoginManager.instance().isPlayedFriendsEnabled
            initialized = true

            // 친구계정 연동여부
            FriendsSettings.instance().isEnabled.also { isEnabled ->
                if (FriendsSettings.instance().isEnabled) {
                    // If friends linking is already on, the activation runs again; otherwise the
                    // contact button shows the captured false.
                    activateIfNeeded(false)
                } else {
                    // 미연동
                    contactFriendsButton.isSelected = isEnabled
                }
            }
        }
    }

    fun onClickNext(v: View?) {
        beginActivation()
    }

    fun onClickOnOffButton(v: View) {
        if (v === contactFriendsButton) {
            // Tapping the button while it is off starts an activation instead of selecting it.
            // Tapping it while it is on turns linking off and saves that at once.
            if (!contactFriendsButton.isSelected) {
                activateIfNeeded(false)
            } else {
                contactFriendsButton.isSelected = false
                FriendsSettings.instance().isEnabled = false
                FriendsSettings.instance().save()
            }
        } else if (v === playedFriendsButton) {
            // Flips the button, then stores the new selection through LoginManager.
            playedFriendsButton.apply { isSelected = isSelected.not() }
                    .let { LoginManager.instance().setPlayedFriendsEnabled(it.isSelected) }
        }
    }

}
