/*
 * Tests the swing analysis screen by opening it the way the My Videos web page does. A bridge call
 * starts a download, and the intent that call queues is replayed to build the analysis screen. The
 * tests then drive the video player and the drawing layer through their buttons, seek bar and
 * touch events. They check results through the player's state, the private controller fields read
 * by reflection, and the shape list. Each test serves its clip from SwingVideoKit's local server,
 * and a url with no file behind it checks the failure path.
 */
package kr.co.solrerio.android.solrerio.ui.swing_analysis

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.TextView
import app.common2.AppConstants
import app.progress.SwingVideoKit
import com.google.android.exoplayer2.Player
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.ui.swing_analysis.drawing.ShapeDrawView
import kr.co.solrerio.android.solrerio.web.WebBridge
import kr.co.solrerio.android.solrerio.web.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SwingAnalysisActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The My Videos page asks the app (through its bridge) to analyse a video it links to. */
    private fun openFromPage(url: String): SwingAnalysisActivity {
        SwingVideoKit.login()
        val web = Robolectric.buildActivity(WebViewActivity::class.java, Intent(app, WebViewActivity::class.java)
            .putExtra("webPageType", AppConstants.Screen.MyVideos)).setup().get()
        val bridge = shadowOf(web.findViewById<WebView>(R.id.webview__wv_main)).getJavascriptInterface("android") as WebBridge
        bridge.downloadSwingVideo(url)
        // The analysis screen is started only after the download request returns, so the test
        // polls until an intent is queued. peek leaves that intent in place for
        // nextStartedActivity on the following line.
        SwingVideoKit.waitFor { shadowOf(web).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(SwingAnalysisActivity::class.java, shadowOf(web).nextStartedActivity).setup().get()
    }

    /**
     * Reads the private _videoPlayPart field by reflection. The !! throws until the controller has
     * created its player, which is why the waits below wrap this call in runCatching.
     */
    private fun player(act: SwingAnalysisActivity) = (SwingAnalysisActivity::class.java.getDeclaredField("_videoPlayPart")
        .apply { isAccessible = true }.get(act) as VideoPlayerController).player!!

    @Test
    fun downloadPlayStepSeekSpeedLoop() {
        val server = SwingVideoKit.server
        // Writes a test clip into the server's file folder, at the path the page url below points
        // to.
        val mp4 = SwingVideoKit.mp4(File(server.files, "swing/v1.mp4"))
        val act = openFromPage(server.httpBase() + "/files/swing/v1.mp4")
        // The wait also ends if the screen finishes, so a failed download fails this assert
        // instead of running out the wait. runCatching turns a player that does not exist yet into
        // false.
        assertTrue(SwingVideoKit.waitFor { act.isFinishing || runCatching { player(act).playbackState == Player.STATE_READY }.getOrDefault(false) })
        val player = player(act)
        // it plays the downloaded copy
        assertEquals(mp4.length(), File(player.currentMediaItem!!.localConfiguration!!.uri.path!!).length())
        val seekBar = act.findViewById<SeekBar>(R.id.swing_analysis__sb_play_seekbar)
        // The seek bar runs from 0 to 1000; the asserts below expect progress 500 to put the
        // player at 500 ms.
        assertEquals(1000, seekBar.max)
        assertTrue(player.playWhenReady)

        val speed = act.findViewById<TextView>(R.id.swing_analysis__btn_play_speed)
        // Each click moves the speed one step. Starting from 1X, the labels go 1/2X, 1/4X, 1/8X
        // and then wrap back to 1X, so the rest of the test plays at normal speed.
        for ((label, value) in listOf("1/2X" to 0.5f, "1/4X" to 0.25f, "1/8X" to 0.125f, "1X" to 1f)) {
            speed.performClick()
            assertEquals(label, speed.text.toString())
            assertEquals(value, player.playbackParameters.speed)
        }

        // Calls the listener directly with fromUser true, as a drag would. Seeking pauses
        // playback, so playWhenReady turns false.
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 500, true)
        assertFalse(player.playWhenReady)
        assertEquals(500L, player.currentPosition)
        // One frame step is 33 ms: next goes from 500 to 533, and two prev steps go from 533 to
        // 467.
        act.findViewById<android.view.View>(R.id.swing_analysis__btn_next_frame).performClick()
        assertEquals(533L, player.currentPosition)
        act.findViewById<android.view.View>(R.id.swing_analysis__btn_prev_frame).performClick()
        act.findViewById<android.view.View>(R.id.swing_analysis__btn_prev_frame).performClick()
        assertEquals(467L, player.currentPosition)

        var ended = false
        // The listener is added before play starts, so the STATE_ENDED that a loop passes through
        // is not missed.
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_ENDED) ended = true }
        })
        act.findViewById<android.view.View>(R.id.swing_analysis__btn_play_control).performClick()
        // the clip loops: at its end it goes back to the start and plays on
        assertTrue(SwingVideoKit.waitFor(30000) { ended && player.playWhenReady && player.playbackState == Player.STATE_READY && player.currentPosition < 500 })
        act.finish()
    }

    /**
     * Sends one gesture: the first point is DOWN, the last is UP and any points between are MOVE,
     * each 1 ms apart. Two equal points make a tap, and a repeated end point makes the last move
     * and the lift land on the same spot.
     */
    private fun touch(view: ShapeDrawView, vararg points: Pair<Int, Int>) {
        val t = SystemClock.uptimeMillis()
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.size - 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, x.toFloat(), y.toFloat(), 0))
        }
    }

    private fun pickColour(act: SwingAnalysisActivity, index: Int) {
        // Clicks the colour button to open the palette popup, then reads the toolbar's private
        // popupWindow field to reach the swatches inside it.
        act.findViewById<FrameLayout>(R.id.swing_analysis__drawing__vg_shape_color_background).getChildAt(0).performClick()
        val toolbar = SwingAnalysisActivity::class.java.getDeclaredField("_drawingPart").apply { isAccessible = true }.get(act)
        val popup = ShapeToolbar::class.java.getDeclaredField("popupWindow").apply { isAccessible = true }.get(toolbar) as PopupWindow
        // swatches and spacers alternate in the palette row
        ((popup.contentView as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(index * 2).performClick()
    }

    /**
     * Each shape button is a FrameLayout whose first child takes the click.
     */
    private fun shapeButton(act: SwingAnalysisActivity, id: Int) = act.findViewById<FrameLayout>(id).getChildAt(0)

    @Test
    fun drawMoveResizeAndDeleteShapes() {
        val server = SwingVideoKit.server
        SwingVideoKit.mp4(File(server.files, "swing/v1b.mp4"))
        val act = openFromPage(server.httpBase() + "/files/swing/v1b.mp4")
        SwingVideoKit.waitFor { runCatching { player(act).playbackState == Player.STATE_READY }.getOrDefault(false) }
        val view = act.findViewById<ShapeDrawView>(R.id.swing_analysis__v_drawing)

        // Swatch 2 gives green, as the assert below expects. The colour is picked before the shape
        // tool, so the new line takes it.
        pickColour(act, 2)
        shapeButton(act, R.id.swing_analysis__drawing__l_shape_line).performClick()
        // Draws from (100,100) to (200,100). The new shape is left selected, which the handle
        // drags below rely on.
        touch(view, 100 to 100, 150 to 100, 200 to 100, 200 to 100)
        assertEquals(1, view._shapeList.size)
        val line = view._shapeList[0]
        assertEquals(Color.GREEN, line.color)
        assertTrue(view.hasSelectedShape())
        // drag the middle handle down 50: the whole line moves
        touch(view, 150 to 100, 150 to 150, 150 to 150)
        // After the move the line lies on y 150, so a point on the old y 100 no longer hits it.
        assertTrue(line.hitHandle(120, 150))
        assertFalse(line.hitHandle(120, 100))
        // drag the end handle right 60: the line grows
        touch(view, 200 to 150, 260 to 150, 260 to 150)
        // Per the assert, (250,150) now hits, past the old end at x 200.
        assertTrue(line.hitHandle(250, 150))

        // Swatch 3 gives blue; it stays picked for the rectangle, ellipse and angle drawn next.
        pickColour(act, 3)
        shapeButton(act, R.id.swing_analysis__drawing__l_shape_rectangle).performClick()
        touch(view, 300 to 300, 350 to 350, 400 to 400, 400 to 400)
        shapeButton(act, R.id.swing_analysis__drawing__l_shape_ellipse).performClick()
        touch(view, 100 to 300, 150 to 330, 200 to 360, 200 to 360)
        shapeButton(act, R.id.swing_analysis__drawing__l_shape_angle).performClick()
        touch(view, 500 to 100, 550 to 150, 600 to 200, 600 to 200)
        // Shapes are kept in drawing order, so index 1 below is the rectangle.
        assertEquals(listOf("LineShape", "RectangleShape", "EllipseShape", "AngleShape"), view._shapeList.map { it.javaClass.simpleName })
        assertEquals(Color.BLUE, view._shapeList[1].color)
        // a tap on its outline selects the rectangle; its lower right corner resizes it
        touch(view, 300 to 350, 300 to 350)
        touch(view, 400 to 400, 440 to 420, 440 to 420)
        // The corner drag from (400,400) to (440,420) widened the rectangle, so a hit now
        // registers at x 440.
        assertTrue(view._shapeList[1].hitHandle(440, 380))
        // Clears the selection, then draws every shape into an 800 by 800 bitmap, so each shape's
        // drawing code runs with nothing selected.
        view.deselect()
        view.draw(Canvas(Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888)))

        // tapping the rectangle's outline selects it; the delete button removes it alone
        touch(view, 300 to 350, 300 to 350)
        // Only the selected rectangle is removed; the other shapes keep their order.
        act.findViewById<android.view.View>(R.id.swing_analysis__iv_delete_selected_shape).performClick()
        assertEquals(listOf("LineShape", "EllipseShape", "AngleShape"), view._shapeList.map { it.javaClass.simpleName })
        act.findViewById<android.view.View>(R.id.swing_analysis__iv_delete_all_shape).performClick()
        assertTrue(view._shapeList.isEmpty())
        act.finish()
    }

    @Test
    fun aMissingVideoClosesTheScreenWithAMessage() {
        // The server has no file at this url, so the download cannot succeed.
        val act = openFromPage(SwingVideoKit.server.httpBase() + "/files/swing/none.mp4")
        // The screen finishes itself, and the latest toast carries the can't-play message.
        assertTrue(SwingVideoKit.waitFor { act.isFinishing })
        assertEquals(app.getString(R.string.swing_analysis__cant_play_video), ShadowToast.getTextOfLatestToast())
    }
}
