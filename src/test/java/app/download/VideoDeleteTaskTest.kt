/*
 * Drives the My Videos page's delete action through the JavaScript bridge of WebViewActivity and
 * reads the outcome dialog. deleteFromPage confirms the first dialog and returns the text of the
 * next one. The tests compare that text with the complete or fail string and check the server's
 * records and the stored file.
 */
package app.download

import android.content.DialogInterface
import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.common2.AppConstants
import app.progress.SwingVideoKit
import kr.co.solrerio.android.solrerio.R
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
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoDeleteTaskTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The My Videos page's delete button: confirm, then the server's (encoded) answer decides the message. */
    private fun deleteFromPage(videoIndex: String): String {
        val web = Robolectric.buildActivity(WebViewActivity::class.java, Intent(app, WebViewActivity::class.java)
            .putExtra("webPageType", AppConstants.Screen.MyVideos)).setup().get()
        // The bridge is the object the page reaches under the name android, called here as page
        // script would.
        val bridge = shadowOf(web.findViewById<WebView>(R.id.webview__wv_main)).getJavascriptInterface("android") as WebBridge
        bridge.onClickDeleteMySwingVideo(videoIndex)
        // The confirm dialog is shown asynchronously, so it is polled for.
        SwingVideoKit.waitFor { ShadowDialog.getLatestDialog() != null }
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.video__msg_whether_to_delete_my_swing_video), confirm.findViewById<TextView>(android.R.id.message)!!.text.toString())
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The result is a different AlertDialog that has a message view; the identity check skips
        // the confirm dialog while it is still the latest.
        SwingVideoKit.waitFor { ShadowDialog.getLatestDialog() !== confirm && (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message) != null }
        return (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()
    }

    @Test
    fun deleteOneOfMySwingVideos() {
        val server = SwingVideoKit.server
        val no = SwingVideoKit.login("golfer1", "pass1234")
        // A file of 10 zero bytes at videos/<no>/<no>_1.MP4, for example videos/7/7_1.MP4 when no
        // is 7, must vanish along with the record.
        val stored = File(server.files, "videos/$no/${no}_1.MP4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(10)) }
        assertEquals(app.getString(R.string.video__msg_complete_delete_my_swing_video), deleteFromPage("1"))
        assertTrue(server.state.videos[no]!!.none { it.getLong("video_index") == 1L })
        assertFalse(stored.exists())
    }

    @Test
    fun aVideoThatIsNotMineIsNotDeleted() {
        SwingVideoKit.login("golfer3", "pass1236")
        // golfer3 is expected to have no video with index 1, so the server refuses and the fail
        // text appears.
        assertEquals(app.getString(R.string.video__msg_fail_delete_my_swing_video), deleteFromPage("1"))
    }
}
