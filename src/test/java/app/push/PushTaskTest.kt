package app.push

import android.content.Context
import app.callback.TaskCallback
import app.common.FileStore
import app.download.PushTokenDeleteTask
import app.home.MainScreenKit
import auth.UserSession
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PushTaskTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("PrefAppData", Context.MODE_PRIVATE)

    /** Runs [t] (one of the app's ExecutorTasks) and returns the code its callback got. */
    private fun run(t: (TaskCallback) -> app.core.ExecutorTask<Void, Void, Void>): Int {
        var code: Int? = null
        t(TaskCallback { _, c -> code = c }).executeParallel()
        MainScreenKit.waitFor("task") { code != null }
        return code!!
    }

    private fun devices(me: Long): Int {
        var task: PushTask? = null
        run { cb -> PushTask(PushTask.RequestParams(PushTask.RequestType.Inquiry, me), cb).also { task = it } }
        return task!!.itemCount
    }

    private fun register(me: Long, device: String) {
        prefs.edit().putString("PkAdDeviceId", device).putString("PkAdPushToken", "fcm-$device").commit()
        assertEquals(1, run { PushTask(PushTask.RequestParams(PushTask.RequestType.Register, me), it) })
    }

    /** the device's push token is registered (expiry kept) and cleaned up at logout. */
    @Test
    fun registerAndCleanup() {
        val me = MainScreenKit.login()
        val before = devices(me)
        register(me, "dev-a")
        assertFalse(UserSession.getInstance().isKakaoPushExpired)
        assertEquals(before + 1, devices(me))
        register(me, "dev-b")
        assertEquals(before + 2, devices(me))

        // logout on dev-b removes only this device's token
        assertEquals(1, run { PushCleanupTask(me, it) })
        assertEquals(before + 1, devices(me))
    }

    /** deleting the account removes every token of the member and the local user data. */
    @Test
    fun tokenDeleteOnDeactivate() {
        val me = MainScreenKit.login("golfer2", "pass5678")
        register(me, "dev-c")
        register(me, "dev-d")
        val userDir = File(FileStore.getUserDirPath("golfer2")).apply { mkdirs() }
        assertEquals(1, run { PushTokenDeleteTask("golfer2", me).apply { setListener(it) } })
        assertEquals(0, devices(me))
        assertFalse(userDir.exists())
        assertTrue(prefs.getString("PkAdDeviceId", "")!!.isNotEmpty())
    }
}
