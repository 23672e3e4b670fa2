/*
 * Robolectric tests for the video recorder screen, on a simulated device with one back camera. The
 * open helper registers the camera before building the screen and then fires surfaceCreated on the
 * preview's fake holder by hand. Permissions are answered only after that callback has run. The
 * first test sets the options from the first-run dialog and the settings fragment, records, writes
 * a file into the MediaStore entry, stops recording and reaches the upload dialog. The second test
 * denies permissions and checks that recording never starts.
 */
package kr.co.solrerio.android.solrerio.srau.record

import kr.co.solrerio.android.solrerio.StartSupport
import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.hardware.Camera
import android.provider.MediaStore
import android.view.SurfaceView
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import app.progress.SwingVideoKit
import kr.co.solrerio.android.solrerio.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VideoRecorderActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The device: one back camera; the screen's preview surface comes up. */
    private fun open(grant: Boolean): VideoRecorderActivity {
        // The camera feature and the camera info must exist before buildActivity, because setup
        // runs the screen's create and resume.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        // A single camera with id 0 is registered, and the first test expects that camera to be
        // opened.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        val act = Robolectric.buildActivity(VideoRecorderActivity::class.java).setup().get()
        val surface = act.findViewById<SurfaceView>(R.id.srau__vra__sv_preview)
        // Robolectric's SurfaceView holder never calls back on its own. Each registered callback
        // is therefore invoked with the surface's holder.
        shadowOf(surface).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(surface.holder) }
        // The grant flag decides whether the pending permission request is granted or denied.
        SwingVideoKit.answerPermissions(grant)
        return act
    }

    @Test
    fun recordWithSettingsThenAutoUpload() {
        SwingVideoKit.login()
        SwingVideoKit.grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_VIDEO)
        // The store is obtained before the screen opens. Its file() maps a content URI to the file
        // that backs it.
        val store = SwingVideoKit.mediaStore()
        val act = open(true)
        assertTrue(ShadowCamera.getLastOpenedCameraId() == 0)
        // first run: asked whether to upload after recording; "no" for now
        assertEquals(app.getString(R.string.srau__msg_first_set_upload_option), StartSupport.dialogText())
        SwingVideoKit.clickDialog(DialogInterface.BUTTON_NEGATIVE)

        act.findViewById<View>(R.id.srau__vra__iv_camera_settings).performClick()
        // The settings fragment is added through a transaction, so the test waits until it can be
        // found by its tag.
        SwingVideoKit.waitFor { act.supportFragmentManager.findFragmentByTag(CameraSettingsDialogFragment.tag) != null }
        val settings = (act.supportFragmentManager.findFragmentByTag(CameraSettingsDialogFragment.tag) as CameraSettingsDialogFragment).requireView()
        // Selecting position 1 of the upload spinner must store UploadOptionAfterRecording as
        // true. The guide-line button must store ShowGuideLine as false. The second read uses a
        // default of true, so a result of false shows the value was actually written.
        settings.findViewById<Spinner>(R.id.srau__camer_settings__spn_upload_option).setSelection(1)
        settings.findViewById<View>(R.id.srau__camer_settings__btn_show_guide_line).performClick()
        val prefs = app.getSharedPreferences("PrefSwingVideoRecordOption", Context.MODE_PRIVATE)
        // The preferences are saved asynchronously, so the test waits up to 3000 ms for them.
        assertTrue(SwingVideoKit.waitFor(3000) { prefs.getBoolean("UploadOptionAfterRecording", false) })
        assertFalse(prefs.getBoolean("ShowGuideLine", true))

        val time = act.findViewById<TextView>(R.id.srau__vra__tv_record_time)
        // The first click starts recording, and answerPermissions settles any request raised at
        // that point.
        act.findViewById<View>(R.id.srau__vra__iv_start_recording).performClick()
        SwingVideoKit.answerPermissions()
        assertEquals(View.VISIBLE, time.visibility)
        val started = time.text.toString()
        // While recording runs, the elapsed-time text must change within 3000 ms.
        assertTrue(SwingVideoKit.waitFor(3000) { started != time.text.toString() })
        // Back is ignored while recording
        act.onBackPressed()
        assertFalse(act.isFinishing)
        // the device's recorder writes the video into the MediaStore entry made for it
        SwingVideoKit.mp4(store.file(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1)))

        // The same button stops recording and hides the timer. With the upload option on, the
        // upload confirmation follows immediately.
        act.findViewById<View>(R.id.srau__vra__iv_start_recording).performClick()
        assertEquals(View.INVISIBLE, time.visibility)
        assertEquals(app.getString(R.string.srau__upload__msg_check_upload_file), StartSupport.dialogText())
        SwingVideoKit.clickDialog(DialogInterface.BUTTON_NEGATIVE)
    }

    @Test
    fun withoutCameraPermissionNothingIsRecorded() {
        SwingVideoKit.prepare()
        // Here the camera permission request is denied.
        val act = open(false)
        assertEquals(app.getString(R.string.srau__msg_cannot_use_camera), ShadowToast.getTextOfLatestToast())
        // The toast history is reset so the next assertion proves the record click raised a new
        // toast, not the one left from opening.
        ShadowToast.reset()
        act.findViewById<View>(R.id.srau__vra__iv_start_recording).performClick()
        assertEquals(app.getString(R.string.srau__msg_cannot_use_camera), ShadowToast.getTextOfLatestToast())
        assertEquals(View.INVISIBLE, act.findViewById<View>(R.id.srau__vra__tv_record_time).visibility)
    }
}
