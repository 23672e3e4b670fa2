package app.progress

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import app.progress.SwingVideoKit.clickDialog
import kr.co.solrerio.android.solrerio.StartSupport.dialogText
import app.progress.SwingVideoKit.waitFor
import auth.UserSession
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.srau.SrauSwingAnalysisActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Thumbnails are decoded by the platform's image decoder (native graphics). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MyVideoUploaderTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The analysis screen of a video picked from the device, then its upload button and the confirmation. */
    private fun startUpload(name: String): SrauSwingAnalysisActivity {
        SwingVideoKit.grant(Manifest.permission.READ_MEDIA_VIDEO)
        val uri: Uri = SwingVideoKit.addVideo(SwingVideoKit.mp4(File(app.cacheDir, name)))
        val act = Robolectric.buildActivity(SrauSwingAnalysisActivity::class.java,
            Intent(app, SrauSwingAnalysisActivity::class.java).putExtra("IekSrauVideoUri", uri.toString())).setup().get()
        // The screen may start TedPermission's prompt during setup; it is played here before the
        // upload button is clicked, and nothing happens when no prompt was started.
        SwingVideoKit.answerPermissions()
        act.findViewById<View>(R.id.srau__player__iv_upload_video).performClick()
        assertEquals(app.getString(R.string.srau__upload__msg_check_upload_file), dialogText())
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        return act
    }

    private fun inputDialog(act: SrauSwingAnalysisActivity): VideoInputDialog? {
        // The title dialog shows after background work, so the looper is stepped until its
        // fragment is added under its tag.
        waitFor { act.supportFragmentManager.findFragmentByTag(VideoInputDialog.getTag()) != null }
        return act.supportFragmentManager.findFragmentByTag(VideoInputDialog.getTag()) as VideoInputDialog?
    }

    @Test
    fun uploadWithTitleAndClubThenThumbnailAndVideoOverFtp() {
        val server = SwingVideoKit.server
        val no = SwingVideoKit.login("golfer2", "pass5678")
        val act = startUpload("v5.mp4")
        val input = inputDialog(act)!!.requireView()
        // the title starts as the file name
        val title = input.findViewById<EditText>(R.id.srau__upload__et_video_title)
        assertEquals("v5", title.text.toString())
        title.setText("Iron practice")
        // The test expects spinner position 2 to be stored by the server as club_type 3.
        input.findViewById<Spinner>(R.id.srau__upload__spn_club_type).setSelection(2)
        input.findViewById<View>(R.id.srau__upload__btn_input_dialog_ok).performClick()

        // The whole upload can take long, so up to 60 s of real time are allowed before the
        // completion dialog.
        assertTrue(waitFor(60000) { dialogText() == app.getString(R.string.etc__msg_complete_task) })
        val video: JSONObject = server.state.videos[no]!!.last()
        assertEquals("Iron practice", video.getString("title"))
        assertEquals(3L, video.getLong("club_type"))
        val name = video.getString("file_name")
        assertEquals(File(app.cacheDir, "v5.mp4").length(), File(server.files, "videos/$no/$name.MP4").length())
        assertTrue(File(server.files, "videos/$no/thumb/$name.jpg").length() > 0)
    }

    @Test
    fun aFullStorageStopsBeforeTheTitleDialog() {
        val server = SwingVideoKit.server
        val no = SwingVideoKit.login("golfer3", "pass1236")
        val max = server.state.policy.getInt("video_max")
        // Filler entries bring the member's list up to the policy's video_max, with the shared
        // state object locked while the list grows.
        val videos = server.state.videos.getOrPut(no) { ArrayList() }
        synchronized(server.state) {
            while (videos.size < max) videos.add(JSONObject().put("no", no).put("video_index", 900 + videos.size).put("file_name", "x"))
        }
        startUpload("full.mp4")
        assertTrue(waitFor { dialogText() == app.getString(R.string.srau__upload__msg_full_storage) })
        // The count still equals max, so nothing was added after the limit message.
        assertEquals(max, videos.size)
    }

    @Test
    fun cancellingTheTitleDialogOrMissingLoginUploadsNothing() {
        val server = SwingVideoKit.server
        val no = SwingVideoKit.login("golfer5", "pass1238")
        val act = startUpload("cancel.mp4")
        inputDialog(act)!!.requireView().findViewById<View>(R.id.srau__upload__btn_input_dialog_cancel).performClick()
        assertTrue(waitFor { dialogText() == app.getString(R.string.etc__msg_cancel_task) })
        assertTrue(server.state.videos[no].isNullOrEmpty())

        // The second half runs with the access token replaced, on a new screen that skips the
        // confirmation step.
        UserSession.getInstance().setAccessToken("")
        startUploadWithoutConfirm()
        assertTrue(waitFor { dialogText() == app.getString(R.string.login__msg_login_need_service) })
    }

    /**
     * Opens the analysis screen for a new video and clicks upload, leaving whatever dialog follows
     * to the caller; the media permission is still granted from earlier in the same test.
     */
    private fun startUploadWithoutConfirm() {
        val uri = SwingVideoKit.addVideo(SwingVideoKit.mp4(File(app.cacheDir, "nologin.mp4")))
        val act = Robolectric.buildActivity(SrauSwingAnalysisActivity::class.java,
            Intent(app, SrauSwingAnalysisActivity::class.java).putExtra("IekSrauVideoUri", uri.toString())).setup().get()
        SwingVideoKit.answerPermissions()
        act.findViewById<View>(R.id.srau__player__iv_upload_video).performClick()
    }
}
