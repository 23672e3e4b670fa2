package app.home

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import auth.UserSession
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.StartSupport
import kr.co.solrerio.android.solrerio.StartSupport.waitFor
import kr.co.solrerio.android.solrerio.ui.LoginActivity
import kr.co.solrerio.android.solrerio.ui.settings.SettingsActivity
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

@RunWith(RobolectricTestRunner::class)
class MenuFragmentLogoutTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = StartSupport.reset()

    @Test
    fun logoutEndsTheSessionDropsThePushTokenAndOpensLogin() {
        val host = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        StartSupport.login(host, "golfer1", "pass1234")
        val devices = StartSupport.server.state.pushDevices
        val device = app.getSharedPreferences("PrefAppData", 0).getString("PkAdDeviceId", "")
        waitFor("the push registration") { devices[1001L]?.containsKey(device) == true }

        val menu = MenuFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, menu).commitNow()
        menu.requireView().findViewById<View>(R.id.btn_mfm_login_logout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // nextStartedActivity pops one intent per call, so each poll keeps the latest one and
        // stops once it is the login screen.
        var next: Intent? = null
        waitFor("the login screen") { next = shadowOf(app).nextStartedActivity; next?.component?.className == LoginActivity::class.java.name }
        assertTrue(next!!.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(host.isFinishing)
        // The session is no longer valid, yet the user id is still kept.
        assertFalse(UserSession.getInstance().isUserDataValid)
        assertEquals("golfer1", UserSession.getInstance().userIdOrEmpty)
        assertFalse(devices[1001L]?.containsKey(device) == true)
    }
}
