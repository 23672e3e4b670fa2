/*
 * Robolectric tests for the intro screen's start-up decisions, checked against the server state
 * that StartSupport holds. The tests cover the first-run permission screen, a forced update, login
 * from a stored session, rejected tokens and a popup push. setUp resets StartSupport before each
 * test. Tests that change server state restore it in finally, so later tests see the usual policy
 * and data. nextScreen polls the application's queue of started activities, because the intro
 * screen reaches its next screen through asynchronous calls. IntroActivity.state.resetAll is
 * called between launches within one test.
 */
package kr.co.solrerio.android.solrerio.ui

import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.common.FileStore
import app.core.BaseApplication
import app.home.MainScreenKit
import auth.UserSession
import java.io.File
import kr.co.solrerio.android.solrerio.MyApplication
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.StartSupport
import kr.co.solrerio.android.solrerio.StartSupport.waitFor
import kr.co.solrerio.android.solrerio.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class IntroActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = StartSupport.reset()

    /**
     * Returns the controller rather than the activity, so tests can drive pause and resume.
     */
    private fun launch() = Robolectric.buildActivity(IntroActivity::class.java, StartSupport.launcherIntent(app)).setup()

    private fun nextScreen(): Intent {
        var next: Intent? = null
        // waitFor keeps polling the application's started-activity queue and stops on the first
        // non-null intent.
        waitFor("the next screen") { next = shadowOf(app).nextStartedActivity; next != null }
        return next!!
    }

    @Test
    fun firstStartShowsPermissionScreenThenCountryCheckAndLogin() {
        val intro = launch()
        // On a fresh start, the intro activity itself starts the permission screen first.
        val permIntent = shadowOf(intro.get()).nextStartedActivity
        assertEquals(AppPermissionActivity::class.java.name, permIntent.component!!.className)

        val perm = Robolectric.buildActivity(AppPermissionActivity::class.java, permIntent).setup().get()
        perm.onClickOk(View(perm))
        // The request is answered with a denial. The permission screen still finishes and stores
        // AppData.CheckInitPermission, so a denial does not block start-up.
        StartSupport.answerPermissions(app, false)
        assertTrue(perm.isFinishing)
        assertTrue(app.getSharedPreferences("PrefAppData", 0).getBoolean("AppData.CheckInitPermission", false))

        // Pausing and resuming makes the intro screen continue after the permission screen. It
        // then opens login and sets the country code to KR.
        intro.pause().resume()
        assertEquals(LoginActivity::class.java.name, nextScreen().component!!.className)
        assertTrue(intro.get().isFinishing)
        assertEquals("KR", MyApplication.instance.countryCode)
    }

    @Test
    fun necessaryUpdateDownloadsTheApkAndHandsItToTheInstaller() {
        // permissionsDone skips the first-run permission screen for this test.
        StartSupport.permissionsDone()
        val policy = StartSupport.server.state.policy
        // Raising min_version to 9.0.0 is what makes the update necessary. The finally block puts
        // 3.0.0 back.
        policy.put("min_version", "9.0.0")
        try {
            launch()
            waitFor("the update dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // A necessary update offers no visible negative button. getButton may return null or a
            // hidden view, and both cases pass this check.
            assertNull(dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.takeIf { it.visibility == View.VISIBLE })
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

            // After the download, the app moves to the exit screen with the INSTALL restart type,
            // and the APK file must be non-empty.
            val exit = nextScreen()
            assertEquals(ExitAppCompatActivity::class.java.name, exit.component!!.className)
            assertEquals(BaseApplication.RestartType.INSTALL.ordinal, exit.getIntExtra(BaseApplication.exitModeKey, -1))
            assertTrue(File(FileStore.getApkFilePath(app)).length() > 0)

            // Building the exit screen must start a VIEW intent with the APK MIME type and then
            // finish.
            val installer = Robolectric.buildActivity(ExitAppCompatActivity::class.java, exit).setup().get()
            val install = shadowOf(installer).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            assertTrue(installer.isFinishing)
        } finally {
            policy.put("min_version", "3.0.0")
        }
    }

    @Test
    fun storedTokenLogsInAtStartAndOpensMain() {
        StartSupport.permissionsDone()
        // With a stored session, the intro screen logs in without showing login. The nickname and
        // point values come from the server's data for golfer1.
        StartSupport.storeSession("golfer1", "pass1234")
        launch()
        assertEquals(MainActivity::class.java.name, nextScreen().component!!.className)
        val session = UserSession.getInstance()
        assertTrue(session.isUserDataValid)
        assertFalse(session.accessToken.isBlank())
        assertEquals("Kim Birdie", session.nickname)
        assertEquals(12500, session.point)
    }

    @Test
    fun expiredOrDeactivatedTokenLogsOutAndOpensLogin() {
        StartSupport.permissionsDone()
        val state = StartSupport.server.state
        StartSupport.storeSession("golfer2", "pass5678")
        // Expiring member 1002's tokens must send the stored golfer2 session back to login. The
        // user id is kept, so userIdOrEmpty still returns golfer2.
        state.expireTokens(1002)
        launch()
        assertEquals(LoginActivity::class.java.name, nextScreen().component!!.className)
        assertFalse(UserSession.getInstance().isUserDataValid)
        assertEquals("golfer2", UserSession.getInstance().userIdOrEmpty)

        IntroActivity.state.resetAll()
        StartSupport.storeSession("golfer3", "pass1236")
        // Deactivating member 1003 also returns to login, but unlike token expiry it clears the
        // user id to "". The finally block reactivates the member.
        state.setActive(1003, false)
        try {
            launch()
            assertEquals(LoginActivity::class.java.name, nextScreen().component!!.className)
            assertFalse(UserSession.getInstance().isUserDataValid)
            assertEquals("", UserSession.getInstance().userIdOrEmpty)
        } finally {
            state.setActive(1003, true)
        }
    }

    @Test
    fun popupPushOfTheSettingsIsNotShownAgainOnceClosed() {
        StartSupport.permissionsDone()
        // A popup push with an expire_time far in the future, an English alert and a popup URL
        // page on the server. The server returns it as popup_push until the finally block removes
        // it.
        val push = JSONObject().put("push_type", 100).put("push_id", 88).put("expire_time", "20991231000000")
            .put("alert", JSONArray().put(JSONObject().put("lang", "en").put("title", "Notice").put("message", "Closed on Monday")))
            .put("popup_data", JSONObject().put("type", 1).put("url_body", JSONArray()
                .put(JSONObject().put("lang", "en").put("title", "Notice").put("url", StartSupport.server.httpBase() + "/page/notice_88"))))
        val data = StartSupport.server.state.data
        data.put("popup_push", push)
        try {
            launch()
            val shown = nextScreen()
            assertEquals(SystemPushPopupActivity::class.java.name, shown.component!!.className)
            // Closing the popup records it as closed. The queue is then cleared so the next
            // nextScreen call sees only the relaunch.
            Robolectric.buildActivity(SystemPushPopupActivity::class.java, shown).setup().get().onClickClose(null)
            shadowOf(app).clearNextStartedActivities()

            IntroActivity.state.resetAll()
            // After the intro state is reset, a second launch goes straight to login, so the
            // closed push is not shown again.
            launch()
            assertEquals(LoginActivity::class.java.name, nextScreen().component!!.className)

            // the same push from Firebase is a repeat: not notified
            val fcm = MainScreenKit.deliver(push.toString())
            // The service stops itself once it has handled the message. Only then is the check
            // made that nothing was posted under notification id 65.
            waitFor("the message handled") { shadowOf(fcm).isStoppedBySelf }
            assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(65))
        } finally {
            data.remove("popup_push")
        }
    }
}
