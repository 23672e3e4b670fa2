/*
 * Robolectric tests walk through the settings screens. They cover the expandable list of
 * SettingsActivity and the pages it opens, VersionInfoActivity's update, the on/off rows of
 * EtcSettingsActivity, and FriendsManagementActivity's auto-register switch, sync and unblocking.
 * StartSupport.reset() runs before each test. StartSupport.waitFor takes a description and a
 * condition that becomes true once work done later, such as server calls or tasks, has finished.
 * Dialog buttons are pressed through clickDialog, which idles the main looper so each button's
 * handler has run before the next assertion.
 */
package kr.co.solrerio.android.solrerio.ui.settings

import android.app.Activity
import android.content.DialogInterface
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.base2.UiStyleActivity
import app.chat.message.AppInfo
import app.chat.message.FriendDao
import app.common.AppPrefs
import app.common.FileStore
import app.common2.AppConstants
import app.common2.EtcOptions
import app.util.cast.FriendBlockTask
import auth.UserSession
import java.io.File
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.StartSupport
import kr.co.solrerio.android.solrerio.StartSupport.waitFor
import kr.co.solrerio.android.solrerio.ui.ExitAppCompatActivity
import kr.co.solrerio.android.solrerio.unused.BlockFriendsActivity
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
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = StartSupport.reset()

    /**
     * The settings list has no id of its own, so it is taken as the first child of the content
     * view. The cast breaks if the layout puts anything else first.
     */
    private fun list(a: Activity) = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ExpandableListView

    private fun clickChild(a: Activity, group: Int, child: Int) {
        val list = list(a)
        // performItemClick needs a flat position, so the group and child are packed and then
        // mapped to where they sit in the expanded list. The view passed is null and the id is 0.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0)
    }

    /**
     * Walks the view tree depth-first and collects the leaves that have the given id. A ViewGroup
     * itself is never matched, only views without children.
     */
    private fun views(v: View, id: Int): List<View> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it), id) } else listOf(v).filter { it.id == id }

    private fun clickDialog(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        // Idling after the click lets any handlers the dialog posted to the main looper run.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun clickDialogOk() = clickDialog(DialogInterface.BUTTON_POSITIVE)

    @Test
    fun settingsOpensItsPagesAndClearsSwingVideos() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Each pair is a group and a child. After each click, the next started intent is reduced
        // to its short class name and its webPageType extra, which is null for the screens that
        // are not web pages.
        val opened = listOf(0 to 0, 1 to 0, 1 to 1, 1 to 2, 1 to 3).map { (g, c) ->
            clickChild(settings, g, c)
            shadowOf(app).nextStartedActivity.let { it.component!!.shortClassName.substringAfterLast('.') to it.getSerializableExtra("webPageType") }
        }
        assertEquals(listOf("EtcSettingsActivity" to null, "WebViewActivity" to AppConstants.Screen.AgreeContent,
            "WebViewActivity" to AppConstants.Screen.PrivacyContent, "WebViewActivity" to AppConstants.Screen.OpenSourceLicense,
            "VersionInfoActivity" to null), opened)

        // A file is put in the swing video folder so that its removal proves the clear ran. Group
        // 0, child 1 asks for confirmation first, and the completion toast is awaited before the
        // folder is checked.
        val videos = File(FileStore.getSwingVideoPath()).apply { mkdirs() }
        File(videos, "swing.mp4").writeText("video")
        clickChild(settings, 0, 1)
        clickDialogOk()
        waitFor("the clear to finish") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.etc__msg_complete_task) }
        assertFalse(videos.exists())
    }

    @Test
    fun versionInfoShowsTheLatestVersionAndDownloadsTheUpdate() {
        // The version values are written to PrefEtcData before the screen opens, so the screen
        // shows 3.2.0 as the latest version and enables the update button. commit() writes
        // synchronously, so the values are in place at setup.
        app.getSharedPreferences("PrefEtcData", 0).edit().putString("VersionCheck.LatestVersion", "3.2.0")
            .putInt("VersionCheck.MinOsVersion", 21).commit()
        val info = Robolectric.buildActivity(VersionInfoActivity::class.java).setup().get()
        assertTrue(info.findViewById<TextView>(R.id.setup_version__tv_recent_app_version).text.contains("3.2.0"))
        val update = info.findViewById<Button>(R.id.setup_version__btn_update_recent_app_version)
        assertTrue(update.isEnabled)
        update.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        clickDialogOk()
        // After OK, the hand-off arrives later, so the next started activity is polled until there
        // is one; it must be ExitAppCompatActivity.
        var next: android.content.Intent? = null
        waitFor("the installer hand-off") { next = shadowOf(app).nextStartedActivity; next != null }
        assertEquals(ExitAppCompatActivity::class.java.name, next!!.component!!.className)
    }

    @Test
    fun otherSettingsSwitchNotificationsAndSwingAnalysis() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val etc = Robolectric.buildActivity(EtcSettingsActivity::class.java).setup()
        // The switches are looked up again on every call, so each check reads the current views
        // after pause and resume. Exactly three are expected.
        fun toggles() = views(etc.get().window.decorView, R.id.settings__lv_row_item_on_off_option__btn_on_off)
        assertEquals(3, toggles().size)

        // Switching system notifications on asks for permissions. Denying them and pressing the
        // negative button of the dialog that follows leaves both the switch and the pref off.
        toggles()[0].performClick()
        StartSupport.answerPermissions(app, false)
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(toggles()[0].isSelected)
        assertFalse(AppPrefs.isSystemNotificationEnabled(app))

        // With permissions granted for chat notifications, the pref is on. After pause, resume and
        // idling, the switch shows it as selected too, and a second click turns both off.
        toggles()[1].performClick()
        StartSupport.answerPermissions(app, true)
        etc.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(AppPrefs.isChatNotificationEnabled(app))
        assertTrue(toggles()[1].isSelected)
        toggles()[1].performClick()
        assertFalse(toggles()[1].isSelected)
        assertFalse(AppPrefs.isChatNotificationEnabled(app))

        // The swing option's starting state is not fixed, so it is turned off first if needed.
        // This gives a known off state before the click that turns it on.
        if (toggles()[2].isSelected) toggles()[2].performClick()
        assertFalse(EtcOptions.getInstance().isUseSwingAnalysis)
        toggles()[2].performClick()
        assertTrue(toggles()[2].isSelected)
        assertTrue(EtcOptions.getInstance().isUseSwingAnalysis)
    }

    @Test
    fun friendManagementSavesAutoRegisterSyncsAndUnblocksFriends() {
        // member is the server's record of member 1001. The finally block sets its
        // auto_reg_game_friend back to 1 whatever happens in the test.
        val member = StartSupport.server.state.member(1001)
        try {
            // A first instance, only created, serves as the context for logging in. The screen
            // under test is built afterwards with setup(), so it starts with the session in place.
            val manage = Robolectric.buildActivity(FriendsManagementActivity::class.java).create().get()
            StartSupport.login(manage, "golfer1", "pass1234")
            // These friends settings are stored before the screen is built, and the auto-register
            // switch then starts selected.
            AppInfo.load()!!.saveFriendsSettings(true, 0)
            val controller = Robolectric.buildActivity(FriendsManagementActivity::class.java).setup()
            val screen = controller.get()
            val autoReg = screen.findViewById<View>(R.id.setup__friends_management__btn_auto_reg_game_friend)
            assertTrue(autoReg.isSelected)
            // The click sends the switch state to the server. waitFor polls the server's record
            // until it reads 0, and after that the session's flag is off as well.
            autoReg.performClick()
            waitFor("the server to store the switch") { member.getInt("auto_reg_game_friend") == 0 }
            assertFalse(UserSession.getInstance().isAutoRegGameFriend)

            // onClickSynch is called directly with any view. After confirmation, the sync fills in
            // the last sync date and adds 1002 as a friend.
            screen.onClickSynch(autoReg)
            clickDialogOk()
            waitFor("the sync") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.setup__friends_management__msg_finish_synch) }
            assertFalse(screen.findViewById<TextView>(R.id.setup__friends_management__tv_recent_f_synch_date).text.isBlank())
            assertTrue(FriendDao().hasFriend(1002))

            var blocked = -1
            // Blocks 1002 through the task itself. The callback receives requestCode, and waiting
            // for it to become 1 is how the test knows the block has finished.
            FriendBlockTask.start(screen, setOf(1002L), object : app.callback.TaskCallback {
                override fun onTaskFinished(task: android.os.AsyncTask<*, *, *>?, requestCode: Int) { blocked = requestCode }
            }, false, false)
            waitFor("the block") { blocked == 1 }

            screen.findViewById<View>(R.id.setup__friends_management__vg_f_block).performClick()
            // The block list is built from the intent the row's click started; the one row in it
            // is the friend just blocked.
            val block = Robolectric.buildActivity(BlockFriendsActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
            val rows = views(block.window.decorView, R.id.friends_block__row_btn_select)
            assertEquals(1, rows.size)
            rows[0].performClick()
            // The release button sits in the custom title view, which UiStyleActivity keeps in a
            // non-public customView field read here through reflection.
            val bar = UiStyleActivity::class.java.getDeclaredField("customView").apply { isAccessible = true }.get(block) as View
            bar.findViewById<Button>(R.id.friends_bolck__btn_release).performClick()
            // Confirming the release leaves no blocked friends and shows the empty view.
            clickDialogOk()
            assertEquals(0, FriendDao().countBlockedFriends())
            assertEquals(View.VISIBLE, block.findViewById<View>(R.id.friends_block__vg_empty_block).visibility)
        } finally {
            member.put("auto_reg_game_friend", 1)
        }
    }
}
