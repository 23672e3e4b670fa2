/*
 * Robolectric tests for the swing-video picker grid, seeded with mp4 files in the public swing
 * video directory. The first test lists two files behind a leading camera cell. It then works
 * through the options menu in order: select all, deselect all, single select, file info, play,
 * upload and delete. Each step relies on the selection left by the step before it. The second test
 * checks that play and info refuse zero or several selected files with a toast and start no
 * activity.
 */
package kr.co.solrerio.android.solrerio.srau.picker

import kr.co.solrerio.android.solrerio.StartSupport
import android.Manifest
import android.content.DialogInterface
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.common.FileStore
import app.progress.SwingVideoKit
import com.jaiselrahman.filepicker.adapter.FileGalleryAdapter
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.srau.SrauSwingAnalysisActivity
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
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SwingVideoPickerActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun listPlaySelectInfoDeleteAndUpload() {
        SwingVideoKit.login()
        SwingVideoKit.grant(Manifest.permission.READ_MEDIA_VIDEO)
        val dir = File(FileStore.getPublicSwingVideoDirPath())
        // The modified times fix the order. The newer file (2,000,000,000 ms) sorts before the
        // older one (1,000,000,000 ms), so it sits at adapter position 1, right after the camera
        // cell at position 0.
        val older = SwingVideoKit.mp4(File(dir, "older.mp4")).apply { setLastModified(1_000_000_000L) }
        val newer = SwingVideoKit.mp4(File(dir, "newer.mp4")).apply { setLastModified(2_000_000_000L) }
        val act = Robolectric.buildActivity(SwingVideoPickerActivity::class.java).setup().get()
        SwingVideoKit.answerPermissions()
        val grid = act.findViewById<RecyclerView>(R.id.srau__svpa__rv_file_gallery)
        val adapter = grid.adapter as FileGalleryAdapter
        // the camera cell, then the videos newest first
        assertTrue(SwingVideoKit.waitFor { adapter.itemCount == 3 && grid.childCount == 3 })

        shadowOf(act).clickMenuItem(R.id.menu__srau__picker__select_all)
        // Select all yields 2 items from 3 rows, so the camera cell is never part of the
        // selection.
        assertEquals(2, adapter.selectedItems.size)
        shadowOf(act).clickMenuItem(R.id.menu__srau__picker__deselect_all)
        assertTrue(adapter.selectedItems.isEmpty())
        // Child 1 is the newer file, given the order above. Clicking it leaves only that file
        // selected.
        grid.getChildAt(1).performClick()
        assertEquals(listOf(newer.path), adapter.selectedItems.map { it.path })

        shadowOf(act).clickMenuItem(R.id.menu__srau__picker__file_info)
        val info = ShadowDialog.getLatestDialog() as AlertDialog
        // For one selected file, the info dialog shows 4 rows, and the first row names the file.
        assertEquals(4, info.listView.adapter.count)
        assertTrue(info.listView.adapter.getItem(0).toString().contains("newer.mp4"))
        // The dialog is dismissed so that later dialog lookups see the next dialog rather than
        // this one.
        info.dismiss()

        shadowOf(act).clickMenuItem(R.id.menu__srau__picker__play_video)
        // Play starts the analysis screen with the file URI of the single selected file.
        val play = shadowOf(act).nextStartedActivity
        assertEquals(SrauSwingAnalysisActivity::class.java.name, play.component!!.className)
        assertEquals(Uri.fromFile(newer).toString(), play.getStringExtra("IekSrauVideoUri"))

        shadowOf(act).clickMenuItem(R.id.menu__srau__picker__upload_file)
        assertEquals(app.getString(R.string.srau__upload__msg_check_upload_file), StartSupport.dialogText())
        // Cancelling the upload keeps the selection for the delete step that follows.
        SwingVideoKit.clickDialog(DialogInterface.BUTTON_NEGATIVE)

        shadowOf(act).clickMenuItem(R.id.menu__srau__picker__delete_file)
        // The positive button confirms the deletion. Deletion finishes asynchronously and is
        // reported by the completion toast.
        SwingVideoKit.clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertTrue(SwingVideoKit.waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.etc__msg_complete_task) })
        // Only the selected file is removed from disk, and the selection is cleared afterwards.
        assertFalse(newer.exists())
        assertTrue(older.exists())
        assertTrue(adapter.selectedItems.isEmpty())
    }

    @Test
    fun playAndInfoNeedExactlyOneFile() {
        SwingVideoKit.prepare()
        SwingVideoKit.grant(Manifest.permission.READ_MEDIA_VIDEO)
        val dir = File(FileStore.getPublicSwingVideoDirPath())
        // No modified times are set, because order does not matter in this test.
        SwingVideoKit.mp4(File(dir, "one.mp4"))
        SwingVideoKit.mp4(File(dir, "two.mp4"))
        val act = Robolectric.buildActivity(SwingVideoPickerActivity::class.java).setup().get()
        SwingVideoKit.answerPermissions()
        val adapter = act.findViewById<RecyclerView>(R.id.srau__svpa__rv_file_gallery).adapter as FileGalleryAdapter
        // The expected count is 3: two files plus the camera cell.
        assertTrue(SwingVideoKit.waitFor { adapter.itemCount == 3 })
        // With nothing selected, play must answer with the select-one toast.
        shadowOf(act).clickMenuItem(R.id.menu__srau__picker__play_video)
        assertEquals(app.getString(R.string.srau__picker__msg_need_to_select_one_file), ShadowToast.getTextOfLatestToast())
        shadowOf(act).clickMenuItem(R.id.menu__srau__picker__select_all)
        // With both files selected, info must answer with the only-one toast.
        shadowOf(act).clickMenuItem(R.id.menu__srau__picker__file_info)
        assertEquals(app.getString(R.string.srau__picker__msg_only_select_one_file), ShadowToast.getTextOfLatestToast())
        // Neither refused action may have started an activity.
        assertEquals(null, shadowOf(act).nextStartedActivity)
    }
}
