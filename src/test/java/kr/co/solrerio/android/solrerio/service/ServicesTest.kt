/*
 * Runs the app's background services as Robolectric services. App code requests a start,
 * startRequested reads that request from the shadow application, and the service is built from it.
 * messengerSendsQueue pushes queued chat packets to the server and watches the queue drain while a
 * failure is reported through HandlerRegistry event 40. friendSyncAtStart restarts the app through
 * IntroActivity and waits for FriendSynchService to add a friend made at the server. Friendships
 * added at the server are removed again in finally.
 */
package kr.co.solrerio.android.solrerio.service

import android.app.Service
import android.os.Handler
import android.os.Looper
import app.chat.message.AppInfo
import app.chat.message.ChatPushQueueDao
import app.chat.message.ChatPushQueueVo
import app.chat.message.ChatRoomDao
import app.chat.message.Friend
import app.chat.message.FriendDao
import app.chat.message.MessageDao
import app.chat.message.MessageVo
import app.common2.HandlerRegistry
import app.home.MainScreenKit
import java.time.Duration
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.StartSupport
import kr.co.solrerio.android.solrerio.ui.IntroActivity
import kr.co.solrerio.android.solrerio.ui.main.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Logs in with the friends feature on, as after its activation; returns the member number. */
    private fun activated(): Long {
        val me = MainScreenKit.login()
        AppInfo.load().saveFriendsSettings(true, System.currentTimeMillis())
        FriendDao().insertFriend(Friend(0).apply { serverId = me; setNickName("Kim Birdie") })
        return me
    }

    /** Starts the service the app asked for, as Android does. */
    private fun <T : Service> startRequested(cls: Class<T>): T {
        val intent = shadowOf(app).nextStartedService
        assertEquals(cls.name, intent.component!!.className)
        // startCommand(0, 1) passes no flags and start id 1, a single onStartCommand as after one
        // start request.
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get()
    }

    /** queued chat packets go to the push server; a packet that cannot be built is given up and reported. */
    @Test
    fun messengerSendsQueue() {
        val me = activated()
        val lee = Friend(1).apply { serverId = 1002; setNickName("Lee Eagle") }
        FriendDao().insertFriend(lee)
        // Registering a device and push token for 1002 at the server gives pushes addressed to
        // 1002 somewhere to go, so they can be read back below with takePushes.
        MainScreenKit.send(app.getString(R.string.url_svc__kakao_v2_push_register), "uuid=1002&device_id=lee-phone&push_type=fcm&push_token=t1")
        val msg = MessageVo(ChatRoomDao().findOrCreateRoom(lee).roomId, me, listOf(1002L), 1, -1, "Tee off at 9")
        MessageDao().saveMessage(msg, me)
        val queue = ChatPushQueueDao()
        val ok = ChatPushQueueVo(1, msg.messageId).also { queue.insertQueue(it) }
        // No message with id 987654 is saved in this test, so this entry is the one expected to be
        // given up and reported.
        val lost = ChatPushQueueVo(1, 987654).also { queue.insertQueue(it) }
        var failed = false
        // The handler on the main looper catches event 40, raised when the service gives up an
        // entry, and sets failed.
        HandlerRegistry.getInstance().register(intArrayOf(40), Handler(Looper.getMainLooper()) { failed = true; true })

        // sendPackets returns true here and leaves a start request for MessengerService, which
        // does not run until startRequested builds it.
        assertTrue(MessengerService.sendPackets(arrayListOf(ok, lost)))
        startRequested(MessengerService::class.java)
        MainScreenKit.waitFor("queue drained") { queue.listAll().isEmpty() && failed }
        val pushes = ArrayList<JSONObject>()
        MainScreenKit.waitFor("push at the server") {
            // mapTo adds each poll's pushes to the same list, so a push returned by an earlier
            // poll is still found by the check.
            MainScreenKit.server.state.takePushes(1002).mapTo(pushes) { JSONObject(it.getString("push_message")) }
            pushes.any { it.getJSONObject("body").optString("tm") == "Tee off at 9" }
        }
        val packet = pushes.single { it.getJSONObject("body").optString("tm") == "Tee off at 9" }
        assertEquals(me, packet.getLong("from"))

        // more stored than the queue holds (50): the service still starts, sends 50 and keeps the rest stored
        val stored = (1..52).map { ChatPushQueueVo(1, msg.messageId).also { queue.insertQueue(it) } }
        assertTrue(MessengerService.sendPackets(arrayListOf(stored.last())))
        startRequested(MessengerService::class.java)
        // The longer timeout allows for fifty sends.
        MainScreenKit.waitFor("a queue's worth sent", 60_000) { queue.listAll().size == 2 }
    }

    /** restarted, an activated member whose last sync is over 30 minutes old gets the friend added at the server. */
    @Test
    fun friendSyncAtStart() {
        activated()
        // Setting the last sync 31 minutes back puts it just past the 30-minute limit, so the
        // coming start is expected to sync.
        AppInfo.load().saveFriendsSettings(true, System.currentTimeMillis() - 31 * 60_000)
        val state = MainScreenKit.server.state
        // The friendship between 1001 and 1005 is made at the server only, so a sync finds 1005 as
        // a friend not yet in FriendDao.
        state.befriend(1001, 1005, System.currentTimeMillis())
        try {
            MainScreenKit.reset()
            // permissionsDone marks the first-run permission screens as passed, so the launch goes
            // on toward the main screen.
            StartSupport.permissionsDone()
            Robolectric.buildActivity(IntroActivity::class.java, StartSupport.launcherIntent(app)).setup()
            MainScreenKit.waitFor("the main screen") { shadowOf(app).nextStartedActivity?.component?.className == MainActivity::class.java.name }
            // Ten seconds of looper time let delayed posts run after the main screen opens; the
            // sync service's start request is expected after that.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
            startRequested(FriendSynchService::class.java)
            MainScreenKit.waitFor("the new friend") { FriendDao().getFriendById(1005) != null }
            assertEquals("Jung Bogey", FriendDao().getFriendById(1005).nickName)
        } finally {
            // The server's friendship sets are restored on both sides even when an assertion
            // fails, because the same server state is used by later tests.
            state.friends[1001]?.remove(1005L)
            state.friends[1005]?.remove(1001L)
        }
    }
}
