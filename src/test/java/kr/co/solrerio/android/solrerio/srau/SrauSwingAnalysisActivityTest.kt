/*
 * Robolectric tests that drive the swing-analysis screen opened for an uploaded video. The first
 * test starts on the web "My videos" page and goes through its JavaScript bridge, a chooser dialog
 * and the system picker. It then builds the analysis screen from the intent the web screen
 * started, waits for the player to be ready on the picked URI and opens the upload confirmation.
 * The second test starts the screen directly with a file URI, once for an existing file and once
 * for a missing one. Both tests reach the player through reflection, so they depend on the name of
 * the private field that holds the controller.
 */
package kr.co.solrerio.android.solrerio.srau

import kr.co.solrerio.android.solrerio.StartSupport
import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import app.common2.AppConstants
import app.progress.SwingVideoKit
import com.google.android.exoplayer2.Player
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.ui.swing_analysis.SwingAnalysisActivity
import kr.co.solrerio.android.solrerio.ui.swing_analysis.VideoPlayerController
import kr.co.solrerio.android.solrerio.web.WebBridge
import kr.co.solrerio.android.solrerio.web.WebViewActivity
import org.junit.Assert.assertEquals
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
class SrauSwingAnalysisActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Reads the private `_videoPlayPart` field of SwingAnalysisActivity by reflection, because the
     * controller is not exposed. If that field is renamed, every test here fails with
     * NoSuchFieldException. The controller's player can be null before it is prepared, which is
     * why callers use a nullable chain.
     */
    private fun player(act: SwingAnalysisActivity) = (SwingAnalysisActivity::class.java.getDeclaredField("_videoPlayPart")
        .apply { isAccessible = true }.get(act) as VideoPlayerController).player

    /**
     * Polls until the player reports STATE_READY. A null player counts as not ready. The result is
     * the Boolean that waitFor returns, and callers assert it.
     */
    private fun ready(act: SwingAnalysisActivity) = SwingVideoKit.waitFor { player(act)?.playbackState == Player.STATE_READY }

    @Test
    fun pickAVideoOnMyVideosPageThenPlayAndUploadIt() {
        SwingVideoKit.login()
        // The permission is granted up front. The answerPermissions calls below still settle any
        // request that each screen raises while it starts.
        SwingVideoKit.grant(Manifest.permission.READ_MEDIA_VIDEO)
        // addVideo writes the generated mp4 and returns the URI that the picker hands back. The
        // same URI is later checked against the intent extra and against the player's media item.
        val picked = SwingVideoKit.addVideo(SwingVideoKit.mp4(File(app.cacheDir, "v2.mp4")))
        val web = Robolectric.buildActivity(WebViewActivity::class.java, Intent(app, WebViewActivity::class.java)
            .putExtra("webPageType", AppConstants.Screen.MyVideos)).setup().get()
        // The bridge is the object registered under the JavaScript name "android". This lets the
        // test call onUploadMyVideo the way the page would.
        val bridge = shadowOf(web.findViewById<WebView>(R.id.webview__wv_main)).getJavascriptInterface("android") as WebBridge
        bridge.onUploadMyVideo()
        // The chooser dialog appears asynchronously, so the test waits for it before casting
        // getLatestDialog.
        SwingVideoKit.waitFor { ShadowDialog.getLatestDialog() != null }
        // "select a video" (second entry), then the system picker answers with the picked video
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        SwingVideoKit.answerPermissions()
        // The picker must be the next activity started for result. Its action is asserted before
        // the result with the picked URI is fed back through receiveResult.
        val pick = shadowOf(web).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(web).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))

        // Receiving that result makes the web screen start the analysis screen. The extra
        // "IekSrauVideoUri" carries the URI as a string.
        val start = shadowOf(web).nextStartedActivity
        assertEquals(SrauSwingAnalysisActivity::class.java.name, start.component!!.className)
        assertEquals(picked.toString(), start.getStringExtra("IekSrauVideoUri"))
        // The screen is built from the captured intent, so the test runs exactly what the web
        // screen sent.
        val act = Robolectric.buildActivity(SrauSwingAnalysisActivity::class.java, start).setup().get()
        SwingVideoKit.answerPermissions()
        assertTrue(ready(act))
        assertEquals(picked, player(act)!!.currentMediaItem!!.localConfiguration!!.uri)

        // The upload click must pause playback (playWhenReady becomes false) before the
        // confirmation dialog appears. The negative button dismisses the dialog without uploading.
        act.findViewById<View>(R.id.srau__player__iv_upload_video).performClick()
        assertEquals(false, player(act)!!.playWhenReady)
        assertEquals(app.getString(R.string.srau__upload__msg_check_upload_file), StartSupport.dialogText())
        SwingVideoKit.clickDialog(DialogInterface.BUTTON_NEGATIVE)
    }

    @Test
    fun aLocalFilePlaysAndAnUnreadableVideoClosesTheScreen() {
        // Only prepare is called here instead of login, since this test never reaches the upload
        // step.
        SwingVideoKit.prepare()
        SwingVideoKit.grant(Manifest.permission.READ_MEDIA_VIDEO)
        val file = SwingVideoKit.mp4(File(app.cacheDir, "local.mp4"))
        val act = Robolectric.buildActivity(SrauSwingAnalysisActivity::class.java, Intent(app, SrauSwingAnalysisActivity::class.java)
            .putExtra("IekSrauVideoUri", Uri.fromFile(file).toString())).setup().get()
        SwingVideoKit.answerPermissions()
        assertTrue(ready(act))

        // gone.mp4 is never created, so the screen cannot read it. After the permission answer,
        // the screen is expected to be finishing.
        val gone = Robolectric.buildActivity(SrauSwingAnalysisActivity::class.java, Intent(app, SrauSwingAnalysisActivity::class.java)
            .putExtra("IekSrauVideoUri", Uri.fromFile(File(app.cacheDir, "gone.mp4")).toString())).setup().get()
        SwingVideoKit.answerPermissions()
        assertTrue(gone.isFinishing)
    }
}
