/*
 * Drives the login screen: it pre-fills a remembered ID, checks the typed ID and password, and
 * runs a LoginProcess behind a blocking progress dialog. On success it hands off to whatever
 * screen IntroActivity.navigator supplies. The loginProc and progressDialog fields hold the one
 * in-flight attempt. The login listener and onPause both clear these fields, so leaving the screen
 * cancels the attempt and removes the dialog. Back presses and successful logins share
 * startNextScreen, and onWindowFocusChanged sizes the input block and join-button margin to the
 * measured content height.
 */
package kr.co.solrerio.android.solrerio.ui.settings

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast
import util.Logger
import base.BaseActivity
import common.WebUrl
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.ui.IntroActivity
import kr.co.solrerio.android.solrerio.web.WebViewActivity
import login.LoginManager
import login.LoginProcess
import login.LoginResult
import java.util.Locale

@Suppress("MemberVisibilityCanBePrivate")
class LoginActivity : BaseActivity() {
    /**
     * Set for each login attempt and nulled when the attempt finishes or the activity pauses, so a
     * non-null value means a request is outstanding.
     */
    private var loginProc: LoginProcess? = null
    private var progressDialog: ProgressDialog? = null
    
    override fun initViews() {
        val idSaved = LoginManager.instance.savedId
        // The ID field is filled only when a saved ID exists; the cursor then moves to its end and
        // the keyboard opens so the user can go straight to the password.
        if (idSaved.isNotEmpty()) {
            val idEditText = findViewById<EditText>(R.id.login__et_id)
            idEditText.setText(idSaved)
            val id = idEditText.text.toString()
            if (id.isNotEmpty()) {
                idEditText.setSelection(id.length)
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            }
        }
        // The checkbox mirrors the stored preference, and toggling it persists the new value
        // through onClickSaveId.
        findViewById<CheckBox>(R.id.login__cb_id_save).isChecked =
                LoginManager.instance.isIdSaved
    }
    
    /**
     * Back does not simply close the screen: it follows the same navigator hand-off as a
     * successful login.
     */
    override fun onBackPressed() {
        startNextScreen()
    }
    
    fun onClickFindIdPwd(v: View) {
        startActivity(Intent(this, WebViewActivity::class.java)
                .putExtra("use", WebUrl.ShopData.MemberFindIdPwd))
    }
    
    fun onClickJoinMember(v: View) {
        val language = Locale.getDefault().language
        // Korean-language devices get the full member-join page; every other language gets the
        // simple sign-up page.
        if (language.isNotBlank() && language == Locale.KOREA.language) {
            startActivity(Intent(this, WebViewActivity::class.java)
                    .putExtra("use", WebUrl.ShopData.MemberJoin))
        } else {
            startActivity(Intent(this, WebViewActivity::class.java)
                    .putExtra("use", WebUrl.ShopData.SimpleSignUp))
        }
    }
    
    fun onClickLogin(v: View) {
        val idEditText = findViewById<EditText>(R.id.login__et_id)
        val passwordEditText = findViewById<EditText>(R.id.login__et_password)
        val id = idEditText.text.toString()
        val password = passwordEditText.text.toString()
        // An empty ID is reported before the password is checked, and either case returns without
        // starting a request.
        if (id.isEmpty()) {
            Toast.makeText(this, R.string.login__msg_empty_id, Toast.LENGTH_SHORT).show()
            idEditText.isFocusable = true
            return
        } else if (password.isEmpty()) {
            Toast.makeText(this, R.string.login__msg_empty_password, Toast.LENGTH_SHORT).show()
            passwordEditText.isFocusable = true
            return
        }
        val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is hidden using the clicked button's window token, so v must be a Button or
        // this cast throws.
        manager.hideSoftInputFromWindow((v as Button).windowToken, 0)
        val message = getString(R.string.login__msg_login_ing)
        // The dialog cannot be cancelled, which blocks further taps until the listener or onPause
        // dismisses it.
        progressDialog = ProgressDialog.show(this, null, message, false, false)
        loginProc = LoginProcess()
        loginProc!!.login(id, password)
        // The listener clears both fields first, so a later onPause finds nothing to cancel or
        // dismiss. Only SUCCESS moves on; an invalid-account code and every other failure show
        // different toasts and leave the user on this screen.
        loginProc!!.setListener { loginProc, loginResult ->
            this@LoginActivity.loginProc = null
            this@LoginActivity.progressDialog?.let { progressDialog ->
                if (progressDialog.isShowing) {
                    progressDialog.dismiss()
                }
                this@LoginActivity.progressDialog = null
            }
            if (loginResult != LoginResult.Code.SUCCESS) {
                Logger.log("resultCode:$loginResult")
            }
            if (loginResult == LoginResult.Code.SUCCESS) {
                Toast.makeText(this, R.string.login__msg_login_success, Toast.LENGTH_SHORT).show()
                startNextScreen()
            } else if (loginResult == LoginResult.Code.FAIL_LR_STEP__RC_INVALID_ACCOUNT) {
                Toast.makeText(this, R.string.login__msg_login_fail_invalid,
                        Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, R.string.login__msg_login_fail_unknown, Toast.LENGTH_SHORT).show()
            }
        }
        loginProc!!.execute(this)
    }
    
    fun onClickSaveId(v: View) {
        (v as? CheckBox)?.let { checkBox ->
            val loginManager = LoginManager.instance
            // Only the save-ID flag is written here; the stored ID itself is left as it is.
            loginManager.isIdSaved = checkBox.isChecked
            loginManager.save()
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login__activity)
        setTopTitle(R.string.top_title__login)
    }
    
    override fun onDestroy() {
        // The navigator is reset here as well as in startNextScreen, whichever way the screen
        // closes.
        IntroActivity.navigator?.reset()
        super.onDestroy()
    }
    
    override fun onPause() {
        super.onPause()
        // Pausing abandons the attempt: the dialog is dismissed and the process cancelled, and
        // both fields are nulled so the next login starts fresh.
        progressDialog?.let { progressDialog ->
            if (progressDialog.isShowing) {
                progressDialog.dismiss()
            }
            this.progressDialog = null
        }
        loginProc?.cancel()
        loginProc = null
    }
    
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        val displayMetrics: DisplayMetrics = resources.displayMetrics
        // Content height in dp; for example, 1200 px at density 3.0 gives 400 dp.
        val screenHeightDp = (findViewById<View>(android.R.id.content).height /
                displayMetrics.density).toInt()
        var inputHeightDp = 180
        var joinButtonBottomMarginDp = 40
        // Below 410 dp the block shrinks to 160 dp with a 20 dp margin, above 520 dp it grows to
        // 200/60, and otherwise it is 180/40. A height of 400 dp yields 160 dp, which is 480 px at
        // density 3.0.
        if (screenHeightDp < 410) {
            inputHeightDp = 160
            joinButtonBottomMarginDp = 20
        } else if (screenHeightDp > 520) {
            inputHeightDp = 200
            joinButtonBottomMarginDp = 60
        }
        val inputHeightLayoutViewParams = findViewById<View>(R.id.login__vg_top_input).layoutParams
        inputHeightLayoutViewParams.height = (inputHeightDp * displayMetrics.density).toInt()
        val joinButtonMarginParams = findViewById<View>(R.id.login__btn_join_member).layoutParams
        // The margin is only applied when the view's layout params support margins.
        if (joinButtonMarginParams is ViewGroup.MarginLayoutParams) {
            joinButtonMarginParams.bottomMargin =
                    (joinButtonBottomMarginDp * displayMetrics.density).toInt()
        }
        // requestLayout is needed because the params were changed in place rather than reassigned.
        findViewById<View>(R.id.login__vg_top_input).requestLayout()
        findViewById<View>(R.id.login__btn_join_member).requestLayout()
    }
    
    fun startNextScreen() {
        IntroActivity.navigator?.reset()
        var pendingIntentCalled = false
        // When the navigator's intent names LoginActivity itself in its IpphActivityClass extra,
        // this instance is kept rather than finished. With no navigator or no intent, the activity
        // simply finishes.
        IntroActivity.navigator?.createIntent(this)?.let { intent ->
            pendingIntentCalled =
                    intent.getSerializableExtra("IpphActivityClass") ==
                            LoginActivity::class.java
            startActivity(intent)
        }
        if (!pendingIntentCalled) {
            finish()
        }
    }
}
