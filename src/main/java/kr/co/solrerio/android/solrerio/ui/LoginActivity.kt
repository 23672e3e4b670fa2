/*
 * Login screen that checks the entered id and password, runs a LoginFlow behind a progress dialog
 * the user cannot cancel, and reports the result by toast. The flow's listener clears the request
 * and the dialog before it acts on the result. On success, and on back press, returnToIntro asks
 * IntroActivity's shared state for the next intent. onResumeSetup refills the saved id and the
 * auto-save checkbox from UserSession, and onPause dismisses the dialog and stops any running
 * login. The sign-up and find-id buttons open WebViewActivity with a screen-type extra.
 */
package kr.co.solrerio.android.solrerio.ui

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.Toast
import auth.LoginFlow
import auth.SessionValidator
import auth.UserSession
import app.base.BaseActivity
import app.core.SyLog
import app.core.UiHelper
import app.ui.binding.LoginActivityBinding
import java.util.Locale
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.web.WebViewActivity
import app.common2.AppConstants.Screen
import app.base2.UiStyleActivity
import app.ui.InputValidator

class LoginActivity : BaseActivity() {

    /**
     * Marks the login in IntroActivity's state, then starts whatever intent that state builds
     * next. If state is null, no intent is started, restartThis is false and the activity simply
     * finishes.
     */
    fun returnToIntro() {
        IntroActivity.state?.markLoggedIn()
        val justLoggedInIntent: Intent? = IntroActivity.state?.createNextIntent(this)
        val restartThis: Boolean = justLoggedInIntent?.run {
            // The "IpphActivityClass" extra is compared to this class; the elvis fallback makes a
            // null intent count as no restart.
            getSerializableExtra("IpphActivityClass") == LoginActivity::class.java
        } ?: false

        if (justLoggedInIntent != null) {
            startActivity(justLoggedInIntent)
        }

        // When the next intent targets LoginActivity again, this instance is kept instead of
        // finished.
        if (!restartThis) {
            finish()
        }

    }

    private lateinit var binding: LoginActivityBinding
    /**
     * Non-null only while a login is running; both the flow listener and onPause reset it.
     */
    private var loginRequest: LoginFlow? = null
    private var progressDialog: ProgressDialog? = null
    /**
     * Listeners are built once from method references, so each button always receives the same
     * listener object.
     */
    private val loginClickListener = View.OnClickListener(::attemptLogin)
    private val autoSaveClickListener = View.OnClickListener(::toggleAutoSave)
    private val signUpClickListener = View.OnClickListener(::openSignUp)
    private val findIdPwdClickListener = View.OnClickListener(::openFindIdPwd)

    private fun attemptLogin(view: View) {
        val userId = binding.etUlaLoginInputId
        val pwd = binding.etUlaLoginInputPwd
        val sId = userId.text.toString()
        val sPw = pwd.text.toString()
        // Checks run in this order: blank id, then id format, then blank password. The first
        // failure shows its message and returns without starting a login, so an id that passes
        // with an empty password stops only at the third check.
        if(sId.isBlank()) {
            Toast.makeText(this, R.string.login__msg_empty_id, Toast.LENGTH_SHORT).show()

            userId.isFocusable = true
            return
        }
        if(!InputValidator.isValidIdentifier(sId)) {
            // The rejected id is inserted into the localized format string shown in the dialog.
            val msg = String.format(getString(R.string.login__msg_format_login_fail_invalid_account_id), sId)
            UiHelper.showMessageDialog(this, msg, R.string.etc__ok, null)
            return
        }
        if(sPw.isBlank()) {
            Toast.makeText(this, R.string.login__msg_empty_password, Toast.LENGTH_SHORT).show()
            pwd.isFocusable = true
            return
        }

        // The keyboard is hidden before the progress dialog appears.
        with(getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager) {
            this.hideSoftInputFromWindow(userId.windowToken, 0)
        }

        // indeterminate and cancelable are both false, so back cannot close the dialog; only the
        // listener or onPause dismisses it.
        progressDialog = ProgressDialog.show(this, null, this.getString(R.string.login__msg_login_ing), false, false)
        loginRequest = LoginFlow()
        loginRequest!!.setCredentials(sId, sPw)
        loginRequest!!.listener = (object : LoginFlow.FlowListener {
            override fun onFlowFinished(viaFlow: LoginFlow?, withResult: SessionValidator.LoginResult?) {
                // Clearing the request and dialog first means a later onPause finds nothing left
                // to stop or dismiss.
                loginRequest = null
                progressDialog?.apply {
                    if(this.isShowing) {
                        this.dismiss()
                    }
                    progressDialog = null
                }

                // 디버그 용으로
                if(withResult != SessionValidator.LoginResult.SUCCESS) {
                    SyLog.debug("resultCode:$withResult")
                }

                // A null result falls into the else branch and shows the unknown-failure toast.
                when(withResult) {
                    SessionValidator.LoginResult.SUCCESS -> {
                        Toast.makeText(this@LoginActivity, R.string.login__msg_login_success, Toast.LENGTH_SHORT).show()
                        returnToIntro()
                    }
                    SessionValidator.LoginResult.FAIL_LR_STEP__RC_INVALID_ACCOUNT -> {
                        Toast.makeText(this@LoginActivity, R.string.login__msg_login_fail_invalid, Toast.LENGTH_SHORT).show()
                    }
                    else -> {
                        Toast.makeText(this@LoginActivity, R.string.login__msg_login_fail_unknown, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })

        loginRequest!!.startLogin(this)
    }

    override fun defaultUiStyle(): UiStyleActivity.TopUiStyle =
            UiStyleActivity.TopUiStyle.ActionBarOnlyHide

    override fun onResumeSetup() {
        // 저장된 아이디가 있으면 입력란에 채움
        val userIdStr = UserSession.getInstance().userIdOrEmpty
        val fillId = userIdStr.isNotBlank()
        if (fillId) {
            val userIdEdit = binding.etUlaLoginInputId
            userIdEdit.setText(userIdStr)
            val userIdText = userIdEdit.text.toString()
            if (!userIdText.isBlank()) {
                // The cursor moves to the end of the filled id, and the soft keyboard is requested
                // only in this case.
                userIdEdit.setSelection(userIdText.length)

                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            }
        }

        val autoSaveCheckBox = binding.cbUlaAutoSave
        val autoLogin = UserSession.getInstance().isAutoLogin
        // The checkbox is reset from the stored flag on every resume, so it always matches the
        // saved setting.
        autoSaveCheckBox.isChecked = autoLogin
    }


    /**
     * Back press uses the same navigation as a successful login instead of the default finish.
     */
    override fun onBackPressed() {
        returnToIntro()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LoginActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val maxIDLength = 30  // 입력 TextView의 최대 길이 입력 필터 적용

        binding.etUlaLoginInputId.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxIDLength))
        val maxPASSWORDLength = 30  // 입력 TextView의 최대 길이 입력 필터 적용
        // Besides the 30-character limit, the password field also applies
        // InputValidator.whitespaceFilter.
        binding.etUlaLoginInputPwd.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxPASSWORDLength), InputValidator.whitespaceFilter)

        binding.btnUlaLogin.setOnClickListener(loginClickListener)
        binding.cbUlaAutoSave.setOnClickListener(autoSaveClickListener)
        binding.btnUlaJoin.setOnClickListener(signUpClickListener)
        binding.btnUlaFindIdPwd.setOnClickListener(findIdPwdClickListener)
    }


    override fun onDestroy() {
        // markLoggedIn runs on every destroy, whatever the login result, even if returnToIntro
        // already called it.
        IntroActivity.state?.markLoggedIn()

        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        progressDialog?.let {
            if(it.isShowing) {
                it.dismiss()
            }
            progressDialog = null
        }
        // Any pending flow is stopped and dropped, so the next button press builds a new
        // LoginFlow.
        loginRequest?.stop()
        loginRequest = null
    }

    private fun toggleAutoSave(view: View?) {
        // The cast gives null for a null view or a view that is not a CheckBox, and the method
        // then returns without saving.
        val cb = view as CheckBox? ?: return
        val isChecked = cb.isChecked
        // The new value is written to UserSession and saved at once on each click.
        UserSession.getInstance().isAutoLogin = isChecked
        UserSession.getInstance().saveUserData()
    }

    private fun openFindIdPwd(view: View) {
        val findActIntent = Intent(this, WebViewActivity::class.java).apply {
            putExtra("webPageType", Screen.MemberFindIdPwd)

        }
        startActivity(findActIntent)
    }

    private fun openSignUp(view: View) {
        // 한국어 환경이면 회원가입 페이지, 그 외에는 간편 가입 페이지
        val lang: String = Locale.getDefault().language
        // Only the language code is compared: "ko" opens MemberJoin, and any other language, such
        // as "en", opens SimpleSignUp.
        if(lang.isNotBlank() && lang == Locale.KOREA.language) {
            startActivity(Intent(this, WebViewActivity::class.java).apply {
                putExtra("webPageType", Screen.MemberJoin)
            })
            return
        }
        startActivity(Intent(this, WebViewActivity::class.java).apply {
            putExtra("webPageType", Screen.SimpleSignUp)
        })
    }
}
