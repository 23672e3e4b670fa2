/*
 * Runs CountryCheckTask twice and checks that the country the server reports replaces the device's
 * US code, both in the application and in PrefEtcData.
 */
package app.download

import android.content.Context
import app.callback.TaskCallback
import app.friends.FriendsKit
import kr.co.solrerio.android.solrerio.MyApplication
import kr.co.solrerio.android.solrerio.StartSupport.waitFor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CountryCheckTaskTest {
    @Before
    fun setUp() = FriendsKit.reset()

    /**
     * -1 marks a callback not yet called; waitFor polls until the callback stores the task's
     * result.
     */
    private fun check(): Int {
        var result = -1
        CountryCheckTask(TaskCallback { _, r -> result = r }).executeTask()
        waitFor("the country check") { result != -1 }
        return result
    }

    @Test
    fun storesTheCountryTheServerReportsForThisAddress() {
        assertEquals("US", MyApplication.instance.countryCode)
        // Result 1 is the success code this test expects from the callback.
        assertEquals(1, check())
        assertEquals("KR", MyApplication.instance.countryCode)
        val prefs = MyApplication.instance.getSharedPreferences("PrefEtcData", Context.MODE_PRIVATE)
        assertEquals("KR", prefs.getString("PkAdCountryCode", ""))
        // A check within half an hour is skipped only when the device country already matches.
        assertEquals(1, check())
    }
}
