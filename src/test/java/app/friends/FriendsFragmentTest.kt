package app.friends

import android.content.Intent
import android.os.Looper
import android.widget.Button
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

@RunWith(RobolectricTestRunner::class)
class FriendsFragmentTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = FriendsKit.reset()

    private fun friendsTab(): Pair<ActivityController<MainActivity>, FriendsFragment> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<TabLayout>(R.id.main__tab_layout).getTabAt(2)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        return controller to controller.get().supportFragmentManager.fragments.filterIsInstance<FriendsFragment>().single()
    }

    private fun next(from: android.app.Activity): Intent = shadowOf(from).nextStartedActivity

    @Test
    fun f1_overlayLeadsToLoginThenAgreementSettingsAndActivation() {
        val (controller, fragment) = friendsTab()
        val main = controller.get()
        val button = { fragment.requireView().findViewById<Button>(R.id.friends_fm__initializer__btn_bottom) }
        assertEquals(app.getString(R.string.friends_fm__initializer__btn_login), button().text)
        button().performClick()
        assertEquals(LoginActivity::class.java.name, next(main).component!!.className)

        StartSupport.login(main, "golfer1", "pass1234")
        controller.pause().resume()
        assertEquals(app.getString(R.string.friends_fm__initializer__btn_enable_friends), button().text)
        button().performClick()
        val toAgreement = next(main)
        assertEquals(FriendsInitAgreementActivity::class.java.name, toAgreement.component!!.className)

        val agreement = Robolectric.buildActivity(FriendsInitAgreementActivity::class.java, toAgreement).setup().get()
        agreement.onClickAgreement(null)
        val toSettings = next(agreement)
        assertEquals(FriendsInitSettingsActivity::class.java.name, toSettings.component!!.className)
        assertTrue(agreement.isFinishing)

        val settings = Robolectric.buildActivity(FriendsInitSettingsActivity::class.java, toSettings).setup().get()
        settings.onClickNext(null)
        waitFor("activation") { settings.isFinishing }
        assertTrue(AppInfo.load().isFriendsActivation)
        assertEquals("Kim Birdie", FriendDao().myProfile.nickName)
        assertEquals(setOf(1002L, 1003L), FriendDao().findAllWhere("type=1", null, null).map { (it as app.chat.message.Friend).serverId }.toSet())

        controller.pause().resume()
        assertEquals(null, fragment.initializerView)
    }
}
