package kr.co.solrerio.android.solrerio.ui

import android.content.Context
import android.content.Intent
import app.home.MainScreenKit
import app.util.DateUtils
import kr.co.solrerio.android.solrerio.ui.EventPopupSingleImageActivity.Companion as Popup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EventPopupSingleImageActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** the event pop-up's fixed end dates are past, so it is not offered; shown, "not today" hides it until midnight. */
    @Test
    fun eventPopup() {
        MainScreenKit.reset()
        val now = System.currentTimeMillis()
        assertTrue(Popup.getEventEndTime(Popup.getNoEventId()) in 1 until now)
        assertTrue(Popup.getEventEndTime(Popup.getAmateurEventId()) in 1 until now)
        assertEquals(0L, Popup.getEventEndTime(7))
        assertNull(Popup.createPopupIntent(app))

        val a = Robolectric.buildActivity(EventPopupSingleImageActivity::class.java,
            Intent(app, EventPopupSingleImageActivity::class.java).putExtra(Popup.getEventIdExtraKey(), Popup.getAmateurEventId())).setup().get()
        // the amateur event has a title but no page, so a tap on the image just moves on
        a.onClickEventImage(null)
        assertTrue(a.isFinishing)

        val b = Robolectric.buildActivity(EventPopupSingleImageActivity::class.java,
            Intent(app, EventPopupSingleImageActivity::class.java).putExtra(Popup.getEventIdExtraKey(), Popup.getNoEventId())).setup().get()
        b.onClickHideNext(null)
        assertTrue(b.isFinishing)
        val until = app.getSharedPreferences("PrefEtcData", Context.MODE_PRIVATE).getLong("EventPopup.CloseOnedayTime", 0)
        assertEquals(DateUtils.atTime(now, 0, 0, 0, false), until)
        assertTrue(until > now)
    }
}
