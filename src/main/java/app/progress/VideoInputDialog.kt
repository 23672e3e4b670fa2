/*
 * Walks the user through a list of video URIs one at a time, collecting a club type from a spinner
 * and a title for each, and hands both arrays to a ResultListener once the last video is
 * confirmed. onViewCreated wires the views and the spinner, and onStart sizes the window and binds
 * the video at the current index. Each OK press stores the inputs for that index, then either
 * binds the next video or delivers the results and dismisses. Cancel ends the walk with onCancel,
 * while pausing clears the listener before dismissing, so no callback fires.
 */
package app.progress

import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.view.Window
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.core.ColorResolver
import app.core.SyLog
import app.media.VideoUploadHelper
import app.ui.SpinnerUtil
import app.util.FileUtils
import kr.co.solrerio.android.solrerio.R
import java.util.Locale

class VideoInputDialog(
    private val videoUris: Array<Uri>?,
    private var listener: ResultListener?
) : DialogFragment() {
    interface ResultListener {
        fun onResult(clubTypes: IntArray, videoTitles: Array<String>)

        fun onCancel()
    }

    /**
     * With null or empty URIs the count is 1, so one club type and title are still collected,
     * shown with the empty thumbnail and a blank title field.
     */
    private val count = if (videoUris == null || videoUris.isEmpty()) 1 else videoUris.size
    private var index = 0
    /**
     * Both arrays are indexed by video position and are passed as they are to onResult; titles
     * start empty.
     */
    private val results = IntArray(count)
    private val titles = Array(count) { "" }

    private lateinit var titleView: TextView
    private lateinit var thumbnailView: ImageView
    private lateinit var clubTypeSpinner: AppCompatSpinner
    private lateinit var clubTypes: Array<Int>
    private lateinit var videoTitleField: EditText
    private lateinit var okButton: Button

    private val cancelClickListener =  View.OnClickListener {
        listener?.onCancel()
        dismiss()
    }

    private val okClickListener =  View.OnClickListener {

        val position = clubTypeSpinner.selectedItemPosition
        // An out-of-range position, such as the spinner's -1 when nothing is selected, is stored
        // as -1; otherwise the position maps through clubTypes, so position 2 gives 3.
        val clubType = if (position >= 0 && position < clubTypes.size) clubTypes[position] else -1
        val title = videoTitleField.text.toString()
        results[index] = clubType
        titles[index] = title

        // After the increment, the check is true only while index < count: with 3 videos, the
        // third OK leaves index 3, and 4 <= 3 fails, so the results are delivered.
        index++
        if (index + 1 <= count) {
            bindCurrentVideo()
        } else {
            listener?.onResult(results, titles)
            dismiss()
        }
    }

    private fun bindCurrentVideo() {

        // Shows 1-based progress such as "2/3"; Locale.US keeps the digits ASCII.
        titleView.text = String.format(Locale.US, "%d/%d", index + 1, count)

        val uri = videoUris?.getOrNull(index)

        // Falls back to the empty-video drawable when there is no URI for this index or no
        // thumbnail is produced.
        uri?.let { VideoUploadHelper.createVideoThumbnail(it) }?.let {
            thumbnailView.setImageBitmap(it)
        } ?: run {
            thumbnailView.setImageDrawable(ColorResolver.getDrawable3(requireActivity(), R.drawable.srau__empty_video_thumbnail))
        }

        if (uri != null) {
            val videoFileName = VideoUploadHelper.getVideoFileName(uri)
            // Prefills the title with the file name minus its extension, which the user may edit
            // before pressing OK.
            videoTitleField.setText(FileUtils.getFileNameWithoutExtension(videoFileName))
        } else {
            videoTitleField.setText("")
        }

        // The button reads "next" while more videos remain and "OK" on the last one.
        val nextText = index + 1 < count
        okButton.setText(if (nextText) R.string.etc__next else R.string.etc__ok)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.srau__camera_settings__custom_dialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val nativeDialog = super.onCreateDialog(savedInstanceState)
        val window = nativeDialog.window!!
        // requestFeature only takes effect before the window's content is set, so it runs here
        // while the dialog is created.
        window.requestFeature(Window.FEATURE_NO_TITLE)

        return nativeDialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.srau__upload_video_input_dialog, container)
    }

    override fun onPause() {
        super.onPause()

        // Clearing the listener first means dismissing on pause reports neither onResult nor
        // onCancel, and any inputs collected so far are dropped.
        listener = null
        dismiss()
    }

    override fun onStart() {
        super.onStart()

        if (dialog == null) {
            return
        }

        // Set dialog size
        val nativeDialog = dialog!!
        val window = nativeDialog.window!!
        val decorView = window.decorView

        val verticalPadding = decorView.paddingTop + decorView.paddingBottom
        val dialogWidth = resources.getDimension(R.dimen.srau__camera_settings__dialog_width).toInt()
        // The height is built from the layout's parts: the decor view's vertical padding, the
        // title bar, the square thumbnail, three control rows, seven half-height vertical gaps and
        // the dialog padding.
        val dialogHeight = verticalPadding +
                resources.getDimension(R.dimen.srau__upload__title_height).toInt() +
                resources.getDimension(R.dimen.srau__upload__thumbnail_wh).toInt() +
                (resources.getDimension(R.dimen.srau__camera_settings__control_default_height) * 3).toInt() +
                (resources.getDimension(R.dimen.srau__camera_settings__dialog_vert_span_half) * 7).toInt() +
                resources.getDimension(R.dimen.srau__camera_settings__dialog_padding).toInt()

        nativeDialog.window!!.setLayout(dialogWidth, dialogHeight)
        nativeDialog.window!!.decorView.invalidate()

        bindCurrentVideo()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val hostActivity = activity
        if (hostActivity == null) {
            SyLog.error("DialogFragment activity is null")
            return
        }

        // Back presses and outside touches cannot close the dialog, so it ends only through its
        // buttons or a pause.
        isCancelable = false

        titleView = view.findViewById(R.id.srau__upload__tv_title)
        thumbnailView = view.findViewById(R.id.srau__upload__iv_thumbnail)

        clubTypeSpinner = view.findViewById(R.id.srau__upload__spn_club_type)
        val descriptions = ArrayList<String>()
        // These values run parallel to the descriptions added below: driver is 1, putter is 2 and
        // iron is 3.
        clubTypes = arrayOf(1, 2, 3)
        descriptions.add(getString(R.string.srau__upload__club_type_driver))
        descriptions.add(getString(R.string.srau__upload__club_type_putter))
        descriptions.add(getString(R.string.srau__upload__club_type_iron))

        val adapter = ArrayAdapter<String>(hostActivity, R.layout.srau__camera_settings__spinner_dropdown_item, descriptions)
        adapter.setDropDownViewResource(R.layout.srau__camera_settings__spinner_dropdown_list_item)

        SpinnerUtil.setDropDownOffset(clubTypeSpinner, R.dimen.srau__camera_settings__spinner_drop_down_vertical_offset)
        clubTypeSpinner.adapter = adapter
        // Preselects driver without animating the change.
        clubTypeSpinner.setSelection(0, false)

        videoTitleField = view.findViewById(R.id.srau__upload__et_video_title)

        okButton = view.findViewById(R.id.srau__upload__btn_input_dialog_ok)
        okButton.setOnClickListener(okClickListener)

        val cancelButton = view.findViewById<View>(R.id.srau__upload__btn_input_dialog_cancel)
        cancelButton.setOnClickListener(cancelClickListener)
    }

    companion object {
        private val tag = VideoInputDialog::class.java.name
        fun getTag(): String {
            return tag
        }

        /**
         * Any dialog already registered under this tag is removed in the same transaction that
         * shows the new one, so only one instance stays attached under the tag.
         */
        fun show(activity: FragmentActivity, uris: Array<Uri>?, listener: ResultListener?) {
            val fragmentManager = activity.supportFragmentManager
            val transaction = fragmentManager.beginTransaction()
            val tag = getTag()
            val fragment = fragmentManager.findFragmentByTag(tag)
            if (fragment != null) {
                transaction.remove(fragment)
            }

            val dialog = VideoInputDialog(uris, listener)
            dialog.show(transaction, tag)
        }
    }
}
