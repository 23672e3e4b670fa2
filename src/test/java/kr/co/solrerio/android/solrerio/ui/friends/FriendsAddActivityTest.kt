/*
 * A Robolectric test of the friend-add screen, run after FriendsKit.reset. It logs in through a
 * SettingsActivity and opens the add screen. It then adds the first recommended friend, checks
 * that the Kakao invite falls back to the web sharer, and adds a member found through search. Each
 * add is confirmed through FriendDao, by the type stored for that member's number.
 */
package kr.co.solrerio.android.solrerio.ui.friends

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.ListView
import app.chat.message.Friend
import app.chat.message.FriendDao
import app.friends.FriendsKit
import com.kakao.sdk.share.WebSharerClient
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.StartSupport.waitFor
import kr.co.solrerio.android.solrerio.ui.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** golfer7 (1007), whose friend Jung Bogey (1005) brings Lee Eagle (1002) as a recommendation. */
@RunWith(RobolectricTestRunner::class)
class FriendsAddActivityTest {
    @Before
    fun setUp() = FriendsKit.reset()

    @Test
    fun addsARecommendedFriendInvitesByKakaoAndAddsASearchedMember() {
        // loginAndActivate needs an activity, so a SettingsActivity is built only to host the
        // login.
        FriendsKit.loginAndActivate(Robolectric.buildActivity(SettingsActivity::class.java).setup().get(), "golfer7", "pass1240")
        // Opened as the friends title's add button opens it (the title bar needs an action bar in the theme).
        val add = Robolectric.buildActivity(FriendsAddActivity::class.java).setup().get()

        val recommended = add.findViewById<ExpandableListView>(R.id.friends_search__lv_recommend_friend_list)
        assertEquals("Lee Eagle", (recommended.expandableListAdapter.getChild(0, 0) as Friend).nickName)
        // getChildView builds the row outside the list, and clicking its add button has the same
        // effect as tapping it in the list.
        recommended.expandableListAdapter.getChildView(0, 0, true, null, recommended).findViewById<View>(R.id.friends__1_btn_add_friend).performClick()
        val added = String.format(add.getString(R.string.freinds_search__msg_sucess_add_friend_form), "Lee Eagle")
        waitFor("the added friend") { ShadowToast.getTextOfLatestToast() == added }
        // After the add, the friend row for 1002 must have type 1. The recommendation group then
        // disappears, since it held only this member.
        assertEquals(1, FriendDao().getFriendById(1002).type)
        assertEquals(0, recommended.expandableListAdapter.groupCount)

        // Without KakaoTalk the invitation opens the web sharer.
        add.findViewById<View>(R.id.friends_search__vg_kakao_friends).performClick()
        // Only the sharer URL without its query is compared.
        assertEquals(WebSharerClient.SHARER_URL, shadowOf(add).nextStartedActivity.data!!.buildUpon().clearQuery().build().toString())

        add.findViewById<View>(R.id.freinds_search__vg_search_ok_member).performClick()
        // The search screen is built from the intent that the add screen started.
        val search = Robolectric.buildActivity(SearchMemberActivity::class.java, shadowOf(add).nextStartedActivity).setup().get()
        val keyword = search.findViewById<EditText>(R.id.friends_search__member__et_keyword)
        keyword.setText("golfer")
        // The IME search action starts the search for the typed keyword.
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val results = search.findViewById<ListView>(R.id.friends_search__member__lv_list)
        // Footer rows are subtracted from the adapter count, so only Friend items are read.
        fun members() = (0 until results.adapter.count - results.footerViewsCount).map { results.adapter.getItem(it) as Friend }
        // The task reads the second page of ten as well.
        waitFor("the members") { members().size > 10 }
        val han = members().indexOfFirst { it.nickName == "Han Putter" }
        // The index found among the members is also the adapter position, so getView builds that
        // member's row for the add click.
        results.adapter.getView(han, null, results).findViewById<View>(R.id.friends__1_btn_add_friend).performClick()
        // An added member drops out of the results. Member 1010 must then be stored with type 1.
        waitFor("the second friend") { members().none { it.nickName == "Han Putter" } }
        assertEquals(1, FriendDao().getFriendById(1010).type)
    }
}
