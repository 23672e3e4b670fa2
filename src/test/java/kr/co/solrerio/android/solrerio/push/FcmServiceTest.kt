/*
 * Drives the app's push receiver with JSON payloads through MainScreenKit.deliver and checks the
 * notifications it posts through the shadow NotificationManager. A system push posts notification
 * 65; tapping it opens IntroActivity with the push attached. The test then plays IntroActivity's
 * routing to SystemPushPopupActivity and that popup's WebView. A chat packet from a friend is
 * stored in MessageDao and posts notification 64. A later packet of type 0xFF01, carrying a sent
 * message's time, clears that message's unread count. Both tests poll with MainScreenKit.waitFor
 * until the expected notification or row appears.
 */
package kr.co.solrerio.android.solrerio.push

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.webkit.WebView
import app.chat.message.AppInfo
import app.chat.message.ChatRoomDao
import app.chat.message.Friend
import app.chat.message.FriendDao
import app.chat.message.MessageDao
import app.chat.message.MessageVo
import app.home.MainScreenKit
import app.push.SystemPush
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.ui.IntroActivity
import kr.co.solrerio.android.solrerio.ui.SystemPushPopupActivity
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
class FcmServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun notification(id: Int) = shadowOf(nm).getNotification(id)

    /** a system push (type 100) becomes a notification whose tap shows SystemPushPopupActivity with the page. */
    @Test
    fun systemPush() {
        MainScreenKit.reset()
        val url = "http://127.0.0.1:18080/page/event_1"
        val json = JSONObject().put("push_type", 100).put("push_id", 77).put("expire_time", "20991231000000")
            .put("alert", org.json.JSONArray().put(JSONObject().put("lang", "en").put("title", "Event").put("message", "New event")))
            .put("popup_data", JSONObject().put("type", 1).put("url_body", org.json.JSONArray()
                .put(JSONObject().put("lang", "en").put("title", "Event").put("url", url)))).toString()
        MainScreenKit.deliver(json)
        // Each kind of push has its own fixed notification id: 65 for the system push here, 64 for
        // chat in devicePacket.
        MainScreenKit.waitFor("notification") { notification(65) != null }
        val n = notification(65)!!
        assertEquals("Event", shadowOf(n).contentTitle.toString())
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(IntroActivity::class.java.name, tap.component!!.className)
        // The push travels in the tap intent as a parcelable extra named NotificationSystemPush,
        // and the next step hands it to IntroActivity's state.
        val push = tap.getParcelableExtra<SystemPush>("NotificationSystemPush")!!

        // what IntroActivity does with the tapped notification: the push becomes the next screen
        IntroActivity.state.pendingPush = push
        // createNextIntent only needs a context to build the intent, so a plain Activity that was
        // never set up serves as one.
        val next = IntroActivity.state.createNextIntent(Robolectric.buildActivity(Activity::class.java).get())!!
        assertEquals(SystemPushPopupActivity::class.java.name, next.component!!.className)
        // The popup is only created, started and post-created here. Resume and visible come after
        // the WebView has a size, in the order a device reaches them.
        val c = Robolectric.buildActivity(SystemPushPopupActivity::class.java, next).create().start().postCreate(null)
        val popup = c.get()
        val web = popup.findViewById<WebView>(R.id.system_push_popup__wv_main)
        // a device lays the WebView out with a size; Robolectric's WebView keeps 0x0, so play that layout
        c.resume()
        // mRight and mBottom are View's bound fields. Setting both to 320, with left and top still
        // 0, gives a 320x320 view. The global layout callback then runs, after which the page URL
        // is expected as loaded.
        for (f in listOf("mRight", "mBottom")) View::class.java.getDeclaredField(f).apply { isAccessible = true }.setInt(web, 320)
        web.viewTreeObserver.dispatchOnGlobalLayout()
        c.visible()
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        popup.onBackPressed()
        assertTrue(popup.isFinishing)
    }

    /** a device packet (type 200) is stored as a chat message with a notification; a read receipt clears the count. */
    @Test
    fun devicePacket() {
        val me = MainScreenKit.login()
        // saveFriendsSettings(true, now) turns the friends feature on with a current sync time.
        // Friend(0) is the member's own row, and Friend(1) is the sender 1002 of the packet below.
        AppInfo.load().saveFriendsSettings(true, System.currentTimeMillis())
        val dao = FriendDao()
        dao.insertFriend(Friend(0).apply { serverId = me; setNickName("Kim Birdie") })
        val lee = Friend(1).apply { serverId = 1002; setNickName("Lee Eagle") }
        dao.insertFriend(lee)

        val sent = System.currentTimeMillis()
        // The packet goes through PushPacket.toJson, the form the receiver is given; its send time
        // is kept so the stored message can be found by friend and time.
        MainScreenKit.deliver(PushPacket(1002, me, sent).apply { setContent(1, 0, "See you at 7") }.toJson().toString())
        MainScreenKit.waitFor("stored message") { MessageDao().existsByFriendAndMsg(1002, sent) }
        MainScreenKit.waitFor("chat notification") { notification(64) != null }
        assertEquals("Lee Eagle", shadowOf(notification(64)!!).contentTitle.toString())
        assertEquals("See you at 7", shadowOf(notification(64)!!).contentText.toString())

        val room = ChatRoomDao().findOrCreateRoom(lee)
        val mine = MessageVo(room.roomId, me, listOf(1002L), 1, -1, "ok")
        MessageDao().saveMessage(mine, me)
        // The member's own message to 1002 starts with one reader outstanding.
        assertEquals(1, (MessageDao().findByIds(mine.messageId.toString())[0] as MessageVo).listSize)
        // Type 0xFF01 is the read receipt. Its content is the millisecond time of the message that
        // was read, here mine's dateTime, and it must bring listSize to 0.
        MainScreenKit.deliver(PushPacket(1002, me, System.currentTimeMillis()).apply { setContent(0xFF01, 0, mine.dateTime.time.toString()) }.toJson().toString())
        MainScreenKit.waitFor("read receipt") { (MessageDao().findByIds(mine.messageId.toString())[0] as MessageVo).listSize == 0 }
    }
}
