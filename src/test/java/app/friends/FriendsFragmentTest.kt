/*
 * Tests the friends tab of MainActivity and its set-up screens: the login overlay, agreement,
 * settings and activation, then the grouped list, search, info dialog, sync and booking invite.
 * friendsTab selects the tab, pauses and resumes, idles the main looper and returns the single
 * FriendsFragment. activatedFriendsTab logs in and activates through FriendsKit on a
 * SettingsActivity before the main screen is built, so the tab loads the activated list. The
 * ExpandableListView helpers read group titles and child names from the adapter and click children
 * by flat position.
 */
package app.friends

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.TextView
import app.chat.message.ChatPushQueueDao
import app.chat.message.ChatRoomDao
import app.chat.message.Friend
import app.chat.message.MessageDao
import app.common2.EtcOptions
import app.download.FileDownloader
import app.geometry.ItemGroup
import app.sync.SyncController
import kr.co.solrerio.android.solrerio.chat.ChatRoomActivity
import kr.co.solrerio.android.solrerio.chat.MessageTypes
import kr.co.solrerio.android.solrerio.service.MessengerService
import kr.co.solrerio.android.solrerio.ui.settings.SettingsActivity
import org.robolectric.shadows.ShadowDialog
import app.chat.message.AppInfo
import app.chat.message.FriendDao
import com.google.android.material.tabs.TabLayout
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.StartSupport
import kr.co.solrerio.android.solrerio.StartSupport.waitFor
import kr.co.solrerio.android.solrerio.ui.LoginActivity
import kr.co.solrerio.android.solrerio.ui.friends.FriendsInitAgreementActivity
import kr.co.solrerio.android.solrerio.ui.friends.FriendsInitSettingsActivity
import kr.co.solrerio.android.solrerio.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FriendsFragmentTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = FriendsKit.reset()

    private fun friendsTab(): Pair<ActivityController<MainActivity>, FriendsFragment> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Tab index 2 holds the friends page in this layout.
        controller.get().findViewById<TabLayout>(R.id.main__tab_layout).getTabAt(2)!!.select()
        // The pager shows the page without the scroll callbacks here; coming back to the screen shows it.
        controller.pause().resume()
        // Runs the work posted on the main thread so the fragment exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        // single() fails if there is no FriendsFragment or more than one.
        return controller to controller.get().supportFragmentManager.fragments.filterIsInstance<FriendsFragment>().single()
    }

    /**
     * Each call takes the next started intent off the shadow's queue; with none left it is null
     * and the !! at the call site throws.
     */
    private fun next(from: android.app.Activity): Intent = shadowOf(from).nextStartedActivity

    @Test
    fun overlayLeadsToLoginThenAgreementSettingsAndActivation() {
        val (controller, fragment) = friendsTab()
        val main = controller.get()
        // A lambda, because the overlay button is looked up again after each resume.
        val button = { fragment.requireView().findViewById<Button>(R.id.friends_fm__initializer__btn_bottom) }
        assertEquals(app.getString(R.string.friends_fm__initializer__btn_login), button().text)
        button().performClick()
        assertEquals(LoginActivity::class.java.name, next(main).component!!.className)

        StartSupport.login(main, "golfer1", "pass1234")
        // Resuming makes the fragment rebuild its overlay for the logged-in user.
        controller.pause().resume()
        assertEquals(app.getString(R.string.friends_fm__initializer__btn_enable_friends), button().text)
        button().performClick()
        val toAgreement = next(main)
        assertEquals(FriendsInitAgreementActivity::class.java.name, toAgreement.component!!.className)

        val agreement = Robolectric.buildActivity(FriendsInitAgreementActivity::class.java, toAgreement).setup().get()
        // The click handlers are called directly with a null view.
        agreement.onClickAgreement(null)
        val toSettings = next(agreement)
        assertEquals(FriendsInitSettingsActivity::class.java.name, toSettings.component!!.className)
        assertTrue(agreement.isFinishing)

        val settings = Robolectric.buildActivity(FriendsInitSettingsActivity::class.java, toSettings).setup().get()
        settings.onClickNext(null)
        // Activation runs in the background; the settings screen finishing marks its end.
        waitFor("activation") { settings.isFinishing }
        assertTrue(AppInfo.load().isFriendsActivation)
        assertEquals("Kim Birdie", FriendDao().myProfile.nickName)
        // Only type 1 rows are selected, which here are 1002 and 1003.
        assertEquals(setOf(1002L, 1003L), FriendDao().findAllWhere("type=1", null, null).map { (it as Friend).serverId }.toSet())

        controller.pause().resume()
        // Once friends are active, the initializer overlay is removed on resume.
        assertEquals(null, fragment.initializerView)
    }

    @Test
    fun contactToggleAsksForContactsKeepsTheSettingAndActivates() {
        StartSupport.login(Robolectric.buildActivity(SettingsActivity::class.java).setup().get(), "golfer1", "pass1234")
        val controller = Robolectric.buildActivity(FriendsInitSettingsActivity::class.java).setup()
        val settings = controller.get()
        val toggle = settings.findViewById<Button>(R.id.fisaContactFriendsLinkBtn)
        // The toggle asks for contacts permission; pausing, granting and then resuming delivers
        // the answer as a user's return to the screen would.
        settings.onClickOnOffButton(toggle)
        controller.pause()
        StartSupport.answerPermissions(app, true)
        controller.resume()
        // With permission granted, the toggle stays on and auto sync is stored.
        assertTrue(toggle.isSelected)
        assertTrue(EtcOptions.getInstance().isFriendsAutoSynch)
        waitFor("activation") { settings.isFinishing }
        assertTrue(AppInfo.load().isFriendsActivation)
    }

    @Test
    fun aProfileImageThatDoesNotDecodeIsDownloadedAgain() {
        FriendsKit.loginAndActivate(Robolectric.buildActivity(SettingsActivity::class.java).setup().get(), "golfer1", "pass1234")
        val friend = FriendDao().getFriendById(1002)
        // Text in place of image bytes makes the cached image undecodable.
        val file = File(friend.profileImagePath).apply { parentFile!!.mkdirs(); writeText("broken") }
        FileDownloader(ArrayAdapter<String>(app, 0)).download(friend.profileImageUrl, friend.profileImagePath)
        // Done when the file starts with the PNG signature bytes 0x89 P N G.
        waitFor("the image") { file.isFile && file.readBytes().take(4) == listOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()) }
    }

    private fun activatedFriendsTab(id: String, password: String): Pair<ActivityController<MainActivity>, ExpandableListView> {
        val host = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        FriendsKit.loginAndActivate(host, id, password)
        val (controller, _) = friendsTab()
        return controller to controller.get().findViewById(R.id.friends_fm__fm_friend_list__lv_friend_list)
    }

    private fun ExpandableListView.names(group: Int) =
        (0 until expandableListAdapter.getChildrenCount(group)).map { (expandableListAdapter.getChild(group, it) as Friend).nickName }

    private fun ExpandableListView.titles() =
        (0 until expandableListAdapter.groupCount).map { (expandableListAdapter.getGroup(it) as ItemGroup).getTitle() }

    /**
     * performItemClick takes a flat list position, so the group and child are packed and then
     * flattened.
     */
    private fun ExpandableListView.clickChild(group: Int, child: Int) =
        performItemClick(this, getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0)

    @Test
    fun listsGroupsSearchesAndOpensTheInfoDialogAndTalk() {
        val (controller, list) = activatedFriendsTab("golfer1", "pass1234")
        // Groups: my info, then friends grouped under L and P.
        assertEquals(listOf(app.getString(R.string.freinds__friend_list__tv_my_info), "L", "P"), list.titles())
        assertEquals(listOf("Kim Birdie"), list.names(0))
        assertEquals(listOf("Lee Eagle"), list.names(1))

        val keyword = controller.get().findViewById<EditText>(R.id.common__keyword_search__et_keyword)
        // The search box gets an ACTION_DOWN first, as a tap would give it, before the text is
        // set.
        keyword.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        keyword.setText("park")
        // The keyword park leaves only the P group; the my info group is hidden too.
        assertEquals(listOf("P"), list.titles())
        controller.get().findViewById<View>(R.id.common__keyword_search__btn_search_cancel).performClick()
        // Cancel restores all three groups.
        assertEquals(3, list.titles().size)

        // Group 2, child 0 is Park Par after the cancel.
        list.clickChild(2, 0)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is FriendInfoDialog && dialog.isShowing)
        assertEquals("Park Par", dialog.findViewById<TextView>(R.id.tv_ffid_friend_name).text)
        dialog.findViewById<View>(R.id.btn_ffid_talk).performClick()
        val talk = next(controller.get())
        assertEquals(ChatRoomActivity::class.java.name, talk.component!!.className)
        // The chat intent carries Park Par's server id 1003 and a room id that already exists.
        assertEquals(1003L, talk.getLongExtra("ChatFriendId", 0))
        assertTrue(ChatRoomDao().hasRoom(talk.getIntExtra("ChatRoomId", 0)))
    }

    @Test
    fun syncFromTheTitleAddsTheServersNewFriends() {
        val (controller, list) = activatedFriendsTab("golfer6", "pass1239")
        val before = AppInfo.load().friendsSynchTime
        // Befriends 1006 and 1008 on the server after the initial sync, so only the next sync can
        // bring 1008.
        FriendsKit.server.state.befriend(1006, 1008, System.currentTimeMillis())
        // What the title's sync button does (the title bar needs an action bar in the theme).
        SyncController(controller.get(), true, null).start()
        // Both the new row and a later sync time are awaited, so the whole sync has finished.
        waitFor("the new friend") { FriendDao().hasFriend(1008) && AppInfo.load().friendsSynchTime > before }
        waitFor("the list") { list.titles().contains(app.getString(R.string.freinds__friend_list__tv_new_friends)) }
        assertEquals(listOf("Jang Bunker"), list.names(1))
        // After the list shows the new friends group, countNewFriends reports 0.
        assertEquals(0, FriendDao().countNewFriends())
    }

    @Test
    fun bookingFromTheListSendsTheInviteAndOpensTheRoom() {
        val (controller, list) = activatedFriendsTab("golfer2", "pass5678")
        // Builds the row for group 1, child 0 straight from the adapter, so its booking button can
        // be clicked without a laid-out list.
        val row = list.expandableListAdapter.getChildView(1, 0, false, null, list)
        val friend = list.expandableListAdapter.getChild(1, 0) as Friend
        row.findViewById<View>(R.id.friends__1_btn_booking).performClick()
        var room: Intent? = null
        // nextStartedActivity consumes the intent, so it is kept in room when found.
        waitFor("the chat room") { room = shadowOf(controller.get()).nextStartedActivity; room != null }
        assertEquals(friend.serverId, room!!.getLongExtra("ChatFriendId", 0))
        val roomId = room!!.getIntExtra("ChatRoomId", 0)
        val invite = MessageDao().findLatestInRoom(roomId.toLong())
        assertEquals(MessageTypes.MSG_BOOKING_INVITE, invite.msgType)
        // The invite is queued for push, and MessengerService is started to send it.
        assertTrue(ChatPushQueueDao().existsByLongParam(invite.messageId))
        assertEquals(MessengerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
