/*
 * Checks under Robolectric that both restart types route to ExitAppCompatActivity, whose creation
 * exits with status 0. It also checks that BackPressHandler shows a toast on the first back press
 * and exits only on the second. ExitTrap is installed before each test and removed after it;
 * exits() clears its status, runs a block, swallows the thrown SecurityException and requires
 * status 0.
 */
package app.base2

import app.core.BaseApplication
import app.util.BackPressHandler
import java.security.Permission
import kr.co.solrerio.android.solrerio.MyApplication
import kr.co.solrerio.android.solrerio.StartSupport
import kr.co.solrerio.android.solrerio.ui.ExitAppCompatActivity
import kr.co.solrerio.android.solrerio.ui.settings.SettingsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RestartActivityTest {
    /** Turns the app's System.exit into an exception, so the test JVM lives on. */
    private class ExitTrap : SecurityManager() {
        var status: Int? = null
        /**
         * Both permission checks allow everything, so only exit is trapped and tearDown may still
         * replace the manager.
         */
        override fun checkPermission(perm: Permission) {}
        override fun checkPermission(perm: Permission, context: Any?) {}
        /**
         * The status is stored before the throw, so it survives the caught exception.
         */
        override fun checkExit(status: Int) { this.status = status; throw SecurityException("exit $status") }
    }

    private val trap = ExitTrap()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StartSupport.reset()
        System.setSecurityManager(trap)
    }

    @After
    fun tearDown() = System.setSecurityManager(null)

    /**
     * A block that never calls exit leaves status null and fails the assertion.
     */
    private fun exits(block: () -> Unit) {
        trap.status = null
        try { block() } catch (e: SecurityException) { }
        assertEquals(0, trap.status)
    }

    @Test
    fun exitAndRestartEndTheAppAndBackTwiceExits() {
        for (type in listOf(BaseApplication.RestartType.EXIT, BaseApplication.RestartType.RESTART)) {
            MyApplication.instance.restartApp(type, ExitAppCompatActivity::class, null)
            // restartApp starts the activity from the application, so the intent is read from the
            // application's shadow.
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(ExitAppCompatActivity::class.java.name, intent.component!!.className)
            val controller = Robolectric.buildActivity(ExitAppCompatActivity::class.java, intent)
            exits { controller.create() }
            assertTrue(controller.get().isFinishing)
        }

        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        var ran = false
        // Cleared so the assertNull below shows the first press did not exit.
        trap.status = null
        val handler = BackPressHandler(true, object : BackPressHandler.ExitCallback { override fun run() { ran = true } })
        handler.onBackPressed(screen)
        // The first press only warns with a toast mentioning Back.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Back"))
        assertNull(trap.status)
        exits { handler.onBackPressed(screen) }
        assertTrue(ran)
        assertTrue(screen.isFinishing)
    }
}
