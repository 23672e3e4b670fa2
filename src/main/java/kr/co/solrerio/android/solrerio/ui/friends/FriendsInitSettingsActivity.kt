/*
 * Runs the first-time friends setup screen, where two toggles choose contact-based and game-based
 * friend linking and a button starts an activation request through LoginController. Turning the
 * contact toggle on first runs a READ_CONTACTS permission check. That check saves the granted
 * state as the auto-sync option and then starts activation. Only one activation runs at a time,
 * tracked in activationRequest, and the screen is kept on while it is in flight. Resume and pause
 * are first offered to the permission checker; only when it does not consume them does the screen
 * run its own setup or cancel a pending activation.
 */
package kr.co.solrerio.android.solrerio.ui.friends

import android.Manifest
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import app.base.BaseActivity
import app.common2.EtcOptions
import app.core.UiHelper
import app.sync.LoginController
import app.util.PermissionChecker
import auth.UserSession
import kr.co.solrerio.android.solrerio.R

class FriendsInitSettingsActivity : BaseActivity() {
	/**
	 * Set to true only on the first resume that happens while no permission check exists, so the
	 * toggles are read from settings once.
	 */
	private var initialized = false

	/**
	 * Stays non-null after the first permission check starts, which also stops the initial setup
	 * block in onResumeSetup from ever running again.
	 */
	private var syncJob: PermissionChecker? = null

	/**
	 * Non-null while an activation is in flight and blocks a second start; it is cleared by the
	 * callback, by a refused start, or on pause.
	 */
	private var activationRequest: LoginController? = null

	/**
	 * These lazy lookups must not be read before onCreate sets the content view, because the
	 * non-null Button type would fail on a missing view.
	 */
	private val contactLinkButton: Button by lazy { findViewById(R.id.fisaContactFriendsLinkBtn) }
	private val playedLinkButton: Button by lazy { findViewById(R.id.fisaPlayedFriendsLinkBtn) }
	
	override fun shouldKeepScreenOn() = true

	override fun onResumeSetup() {
		// If syncJob reports that its result handled the resume, the rest of the setup is skipped.
		if(syncJob?.checkOnResume2() == true)
			return

		if(!initialized && syncJob == null) { 
			playedLinkButton.isSelected = UserSession.getInstance().isAutoRegGameFriend
			initialized = true

			val autoSynch = EtcOptions.getInstance().isFriendsAutoSynch
			// In the else branch autoSynch is always false, so the contact toggle is shown off.
			if(EtcOptions.getInstance().isFriendsAutoSynch) {
				// With contact auto sync already on, the permission is checked again and activation
				// starts.
				startActivationAfterCheck(false)
			} else
				contactLinkButton.isSelected = autoSynch
		}
	}
	
	fun onClickNext(v:View?) {
		startActivation()
	}
	
	fun onClickOnOffButton(v:View) {
		when(v) {
			contactLinkButton -> {
				// Turning the toggle off only clears and saves the setting and does not cancel an
				// activation already running.
				if(!contactLinkButton.isSelected) {
					startActivationAfterCheck(false)
				} else {
					contactLinkButton.isSelected = false
					EtcOptions.getInstance().isFriendsAutoSynch = false
					EtcOptions.getInstance().savePreferences()
				}
			}
			playedLinkButton -> {
				// The played toggle writes straight to the session and starts no activation.
				playedLinkButton.isSelected = !playedLinkButton.isSelected
				UserSession.getInstance().isAutoRegGameFriend = playedLinkButton.isSelected
			}
		}
	}

	/**
	 * The request is cleared first so a later startActivation is not blocked; the keep-screen-on
	 * flag added at start is removed on success and on failure alike.
	 */
	private val activationCallback = LoginController.LoginListener { success ->

		activationRequest = null
		if(success) {
			finish()

		} else
			UiHelper.showResDialog(this, R.string.freinds__setup__msg_activation_fail, R.string.etc__ok, null)
		window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
	}

	private fun startActivationAfterCheck(synchByContact: Boolean) {
		// The contact toggle and the auto sync setting follow the contacts permission, then
		// activation starts.
		syncJob = PermissionChecker(object : PermissionChecker.PermissionCallback {
			override fun onCheckFinished(isAllGranted: Boolean, grantedPermissions: Set<String>, deniedPermissions: Set<String>) {
				// A denial still leads to startActivation, with the toggle and the saved setting
				// left false.
				contactLinkButton.isSelected = isAllGranted
				EtcOptions.getInstance().isFriendsAutoSynch = isAllGranted
				EtcOptions.getInstance().savePreferences()
				startActivation()
			}
		}).setPermissions(Manifest.permission.READ_CONTACTS)
		// The checker is stored before check2 runs so that the resume and pause hooks can route to
		// it.
		syncJob!!.check2()
	}

	private fun startActivation() {
		if(activationRequest != null)
			return
		LoginController(this, activationCallback).also {
			activationRequest = it
			// A refused start shows the dialog and frees the slot so the user can retry; only an
			// accepted start keeps the screen on until the callback.
			if(!it.start()) {
				UiHelper.showResDialog(this, R.string.freinds_fm__setup__msg_impossible_activation, R.string.etc__ok, null)
				activationRequest = null
			} else {
				window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setTitleResId(R.string.top_title__friends_setup)
		setContentView(R.layout.friends__init_settings_activity)
	}

	override fun onPause() {
		super.onPause()

		// When the checker consumes the pause, a pending activation is left running.
		if(syncJob?.checkOnPause2() == true)
			return
		activationRequest?.let {
			it.cancel(true)
			activationRequest = null
		}
	}
}
