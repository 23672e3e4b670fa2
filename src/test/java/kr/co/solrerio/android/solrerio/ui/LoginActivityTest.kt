/*
 * Robolectric tests for the login screen, run after StartSupport.reset. The first test feeds the
 * form a series of inputs: empty id, invalid id, empty password, wrong password and finally valid
 * credentials. It checks the toast or dialog for each case, and for the valid login it checks the
 * session and the move to the main screen. The second test checks that the auto-login box is saved
 * and that the join and find buttons open their web pages.
 */
package kr.co.solrerio.android.solrerio.ui

import android.widget.CheckBox
import android.widget.EditText
import app.common2.AppConstants
import auth.UserSession
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.StartSupport
import kr.co.solrerio.android.solrerio.StartSupport.waitFor
import kr.co.solrerio.android.solrerio.ui.main.MainActivity
import kr.co.solrerio.android.solrerio.web.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = StartSupport.reset()

    @Test
    fun checksInputThenLogsInWithIdAndPasswordAndOpensMain() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val id = login.findViewById<EditText>(R.id.et_ula_login_input_id)
        val pwd = login.findViewById<EditText>(R.id.et_ula_login_input_pwd)
        val button = login.findViewById<android.view.View>(R.id.btn_ula_login)
        // The helper sets both fields before every click, so each attempt replaces both values.
        fun tryLogin(i: String, p: String) { id.setText(i); pwd.setText(p); button.performClick() }

        // The id is validated before the password. An empty id gives a toast, while an id with a
        // space and "!" gives a dialog instead.
        tryLogin("", "pass1234")
        assertEquals(app.getString(R.string.login__msg_empty_id), ShadowToast.getTextOfLatestToast())
        tryLogin("golf er!", "pass1234")
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        tryLogin("golfer1", "")
        assertEquals(app.getString(R.string.login__msg_empty_password), ShadowToast.getTextOfLatestToast())

        // A wrong password fails asynchronously with the invalid-login toast, and the session
        // stays invalid.
        tryLogin("golfer1", "wrong")
        waitFor("the failure toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.login__msg_login_fail_invalid) }
        assertFalse(UserSession.getInstance().isUserDataValid)

        // A valid login starts the main screen from the application queue, stores member number
        // 1001 in the session and finishes the login screen.
        tryLogin("golfer1", "pass1234")
        var next: android.content.Intent? = null
        waitFor("the main screen") { next = shadowOf(app).nextStartedActivity; next != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        assertEquals(app.getString(R.string.login__msg_login_success), ShadowToast.getTextOfLatestToast())
        assertTrue(UserSession.getInstance().isUserDataValid)
        assertEquals(1001L, UserSession.getInstance().mbNo)
        assertTrue(login.isFinishing)
    }

    @Test
    fun autoLoginBoxIsSavedAndJoinAndFindOpenTheirPages() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val box = login.findViewById<CheckBox>(R.id.cb_ula_auto_save)
        // Auto login is checked by default. One click clears both the session flag and the stored
        // AutoLogin value. The stored value is read with a default of true, so a result of false
        // shows it was actually written.
        assertTrue(box.isChecked)
        box.performClick()
        assertFalse(UserSession.getInstance().isAutoLogin)
        assertFalse(app.getSharedPreferences("PrefLoginUserData", 0).getBoolean("AutoLogin", true))

        // Join opens WebViewActivity with the SimpleSignUp page type. Find opens the
        // MemberFindIdPwd page type.
        login.findViewById<android.view.View>(R.id.btn_ula_join).performClick()
        val join = shadowOf(app).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, join.component!!.className)
        assertEquals(AppConstants.Screen.SimpleSignUp, join.getSerializableExtra("webPageType"))
        login.findViewById<android.view.View>(R.id.btn_ula_find_id_pwd).performClick()
        assertEquals(AppConstants.Screen.MemberFindIdPwd, shadowOf(app).nextStartedActivity.getSerializableExtra("webPageType"))
    }
}
