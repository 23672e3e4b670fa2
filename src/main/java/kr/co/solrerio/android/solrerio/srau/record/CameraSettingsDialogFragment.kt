/*
 * Builds a dialog with a video size spinner, a brightness spinner, an upload option spinner and a
 * guide-line toggle button, and reports each change to a CameraSettingsListener. setup has to run
 * before the view is created, because bindViews builds the spinner items and their starting
 * selections from the lists and indexes that setup stores. The companion show() does this in
 * order: it removes any earlier dialog with the same tag, calls setup, then shows the dialog. Each
 * selection writes its field back before notifying the listener. The dialog dismisses itself on
 * pause and sets its window size when it starts.
 */
package kr.co.solrerio.android.solrerio.srau.record

import android.app.Dialog
import android.hardware.Camera
import android.os.Bundle
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.core.SyLog
import app.geometry.Size2
import app.ui.SpinnerUtil
import kr.co.solrerio.android.solrerio.R

class CameraSettingsDialogFragment : DialogFragment() {
	interface CameraSettingsListener {
		/**
		 * 비디어 크기 선택됨.
		 *
		 * @param size
		 */
		fun onVideoSizeSelected(size: Camera.Size)

		/**
		 * 자동 업로드 옵션 선택됨.
		 *
		 * @param autoUpload
		 */
		fun onAutoUploadSelected(autoUpload: Boolean)

		/**
		 * 조도 선택됨.
		 *
		 * @param valBrightness
		 */
		fun onBrightnessSelected(valBrightness: Int)

		/**
		 * 가이드선 보기/가리기 버튼 토글.
		 *
		 * @param show
		 */
		fun onGuideLineToggled(show: Boolean)
	}

	private lateinit var spnVideoSize: AppCompatSpinner
	private lateinit var spnBrightness: AppCompatSpinner
	private lateinit var btnShowGuideLine: android.widget.Button
	private lateinit var spnUploadOption: AppCompatSpinner
	private var showGuideLine = false
	private var autoUpload = false
	private var listener: CameraSettingsListener? = null
	/**
	 * Only the first element of each pair is used here, for the label and for the size passed to
	 * the listener.
	 */
	private val videoSizePairList: MutableList<Pair<Camera.Size, *>> = ArrayList()
	/**
	 * Int.MIN_VALUE marks that no entry matched the current camera values.
	 */
	private var videoSizeIndex = Int.MIN_VALUE
	private val brightnessValues: MutableList<Int> = ArrayList<Int>()
	private var brightnessIndex = Int.MIN_VALUE
	/**
	 * Returns early without binding if the fragment is detached, because each adapter needs the
	 * activity as its context.
	 */
	private fun bindViews(view: View) {
		val activity = getActivity()
		if (activity == null) {
			SyLog.debug("DialogFragment activity is null")
			return
		}
		spnVideoSize = view.findViewById<AppCompatSpinner>(R.id.srau__camer_settings__spn_video_size)
		val videoSizeSpinnerAdapter: ArrayAdapter<String>
		run {
			val items: MutableList<String> = ArrayList<String>()
			val itemCount = videoSizePairList.size
			for (i in 0 until itemCount) {
				val size = videoSizePairList[i].first
				// Labels read as width, " X ", height, for example "1920 X 1080", in the same
				// order as videoSizePairList, so a spinner position indexes that list directly.
				items.add(StringBuffer().append(size.width).append(" X ").append(size.height).toString())
			}
			videoSizeSpinnerAdapter = ArrayAdapter<String>(
				activity,
				R.layout.srau__camera_settings__spinner_dropdown_item,
				items
			)
			videoSizeSpinnerAdapter.setDropDownViewResource(R.layout.srau__camera_settings__spinner_dropdown_list_item)
		}
		SpinnerUtil.setDropDownOffset(
			spnVideoSize,
			R.dimen.srau__camera_settings__spinner_drop_down_vertical_offset
		)
		spnVideoSize.setAdapter(videoSizeSpinnerAdapter)
		// The listener is attached only after this starting selection is set.
		spnVideoSize.setSelection(videoSizeIndex, false)
		spnVideoSize.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
			override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
				videoSizeIndex = position
				if (listener != null) {
					val size = videoSizePairList[position].first
					listener!!.onVideoSizeSelected(size)
				}
			}

			override fun onNothingSelected(parent: AdapterView<*>?) {
			}
		})
		spnBrightness = view.findViewById<AppCompatSpinner>(R.id.srau__camer_settings__spn_video_brightness)
		val brightnessSpinnerAdapter: ArrayAdapter<String>
		run {
			val items: MutableList<String> = ArrayList<String>()
			val itemCount = brightnessValues.size
			for (i in 0 until itemCount) items.add(brightnessValues[i].toString())
			brightnessSpinnerAdapter = ArrayAdapter<String>(
				activity,
				R.layout.srau__camera_settings__spinner_dropdown_item,
				items
			)
			brightnessSpinnerAdapter.setDropDownViewResource(R.layout.srau__camera_settings__spinner_dropdown_list_item)
		}
		SpinnerUtil.setDropDownOffset(
			spnBrightness,
			R.dimen.srau__camera_settings__spinner_drop_down_vertical_offset
		)
		spnBrightness.setAdapter(brightnessSpinnerAdapter)
		spnBrightness.setSelection(brightnessIndex, false)
		spnBrightness.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
			override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
				brightnessIndex = position
				// Spinner positions match brightnessValues one to one, so the position maps
				// straight to a camera brightness value.
				val valBrightness = brightnessValues[brightnessIndex]
				if (listener != null) listener!!.onBrightnessSelected(valBrightness)
			}

			override fun onNothingSelected(parent: AdapterView<*>?) {
			}
		})
		btnShowGuideLine = view.findViewById<android.widget.Button>(R.id.srau__camer_settings__btn_show_guide_line)
		updateGuideLineButton()
		btnShowGuideLine.setOnClickListener { v: View? -> onGuideLineClick(v) }
		spnUploadOption = view.findViewById<AppCompatSpinner>(R.id.srau__camer_settings__spn_upload_option)
		// Position 0 is the no-upload entry and position 1 is auto upload, matching the order of
		// the items added below.
		val autoUploadSelectIndex = if (autoUpload) 1 else 0
		run {
			val items: MutableList<String> = ArrayList<String>()
			items.add(getString(R.string.srau__camera_settings__upload_option_none))
			items.add(getString(R.string.srau__camera_settings__upload_option_auto_upload))
			val autoUploadSpinnerAdapter = ArrayAdapter<String>(
				activity,
				R.layout.srau__camera_settings__spinner_dropdown_item,
				items
			)
			autoUploadSpinnerAdapter.setDropDownViewResource(R.layout.srau__camera_settings__spinner_dropdown_list_item)
			SpinnerUtil.setDropDownOffset(
				spnUploadOption,
				R.dimen.srau__camera_settings__spinner_drop_down_vertical_offset
			)
			spnUploadOption.setAdapter(autoUploadSpinnerAdapter)
		}
		spnUploadOption.setSelection(autoUploadSelectIndex, false)
		spnUploadOption.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
			override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
				autoUpload = (position == 1)
				if (listener != null) listener!!.onAutoUploadSelected(autoUpload)
			}

			override fun onNothingSelected(parent: AdapterView<*>?) {
			}
		})
	}

	/**
	 * The new state is the inverse of the button's current selected flag. updateGuideLineButton
	 * then applies it before the listener hears of it.
	 */
	private fun onGuideLineClick(v: View?) {
		showGuideLine = !btnShowGuideLine.isSelected
		updateGuideLineButton()
		if (listener != null) listener!!.onGuideLineToggled(showGuideLine)
	}

	/**
	 * Sets the button's selected flag from showGuideLine and styles the button to match. While the
	 * grid is hidden, the button shows the "show" label on the on color. While it is visible, the
	 * button shows the "hide" label on the off color with dark gray text.
	 */
	private fun updateGuideLineButton() {
		btnShowGuideLine.setSelected(showGuideLine)
		val res = getResources()
		val bgColor: Int
		val textColor: Int
		val text: String
		if (!btnShowGuideLine.isSelected) {
			bgColor = res.getColor(R.color.srau__camera_settings__button_bg_on)
			textColor = res.getColor(R.color.def_white)
			text = getString(R.string.srau__camera_settings__btn_show)
		} else {
			bgColor = res.getColor(R.color.srau__camera_settings__button_bg_off)
			textColor = res.getColor(R.color.def_darkgray)
			text = getString(R.string.srau__camera_settings__btn_hide)
		}
		btnShowGuideLine.setBackgroundColor(bgColor)
		btnShowGuideLine.setTextColor(textColor)
		btnShowGuideLine.setText(text)
	}

	/**
	 * Copies the caller's options into fields. It also works out the starting spinner positions
	 * before any view exists.
	 */
	fun setup(
		listener: CameraSettingsListener?, videoSizePairList: MutableList<Pair<Camera.Size, *>>?,
		camVideoSize: Size2?, camMinBrightness: Int, camMaxBrightness: Int, camBrightness: Int,
		showGuideLine: Boolean, prUploadOpt: Boolean
	) {
		// Listener
		this.listener = listener
		// video size list
		this.videoSizePairList.clear()
		if (videoSizePairList != null) this.videoSizePairList.addAll(videoSizePairList)
		// video size select index
		videoSizeIndex = Int.MIN_VALUE
		// The first entry whose width and height both equal the camera's current size becomes the
		// selection. With no current size, the first entry is chosen if the list is not empty.
		if (camVideoSize != null) {
			for (i in videoSizePairList!!.indices) {
				val size = videoSizePairList[i].first
				if (size.width == camVideoSize.width && size.height == camVideoSize.height) {
					videoSizeIndex = i
					break
				}
			}
		} else if (this.videoSizePairList.size > 0) videoSizeIndex = 0
		// brightness values
		brightnessIndex = Int.MIN_VALUE
		brightnessValues.clear()
		// An inverted range is only logged, which leaves the brightness list empty.
		if (camMinBrightness > camMaxBrightness) SyLog.debug(
			"camera brightness invalid min/max(" + camMinBrightness + "/" + camMaxBrightness + ")"
		)
		else {
			// The range is inclusive. With min -2, max 2 and current 0, the values are [-2, -1, 0,
			// 1, 2] and brightnessIndex is 2. A current value outside the range leaves the index
			// at Int.MIN_VALUE.
			val count = camMaxBrightness - camMinBrightness + 1
			for (i in 0 until count) {
				val b = camMinBrightness + i
				brightnessValues.add(b)
				if (camBrightness == b) brightnessIndex = i
			}
		}
		// Guide line
		this.showGuideLine = showGuideLine
		// Auto upload
		this.autoUpload = prUploadOpt
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setStyle(STYLE_NO_TITLE, R.style.srau__camera_settings__custom_dialog)
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val dialog = super.onCreateDialog(savedInstanceState)
		val window = dialog.getWindow()
		// Asks the window for no title area, on top of the STYLE_NO_TITLE set in onCreate.
		window!!.requestFeature(Window.FEATURE_NO_TITLE)
		return dialog
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.srau__camera_settings__dialog, container)
		return view
	}

	override fun onPause() {
		super.onPause()
		// Closes the dialog whenever the host pauses, so it is never restored after the app
		// returns.
		this.dismiss()
	}

	override fun onStart() {
		super.onStart()
		// 전체 창 크기 설정.
		val dialog = getDialog()
		if (dialog == null) return
		val window = dialog.getWindow()
		val decor = window!!.decorView

		// 창 크기 획득.
		val width = resources.getDimension(R.dimen.srau__camera_settings__dialog_width).toInt()
		// The height is built from parts: decor padding, the dialog padding on both sides, four
		// control heights for the four controls, and six half-spans plus six extra gaps between
		// and around them.
		var height = decor.paddingTop + decor.paddingBottom
		height += (resources.getDimension(R.dimen.srau__camera_settings__dialog_padding) * 2).toInt()
		height += (resources.getDimension(R.dimen.srau__camera_settings__control_default_height) * 4).toInt()
		height += (resources.getDimension(R.dimen.srau__camera_settings__dialog_vert_span_half) * 6).toInt()
		height += (resources.getDimension(R.dimen.srau__camera_settings__dialog_vert_additional) * 6).toInt()

		// 창 크기 지정.
		window.setLayout(width, height)
		window.decorView.invalidate()
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		bindViews(view)
	}

	companion object {
		/**
		 * The class's full name serves as the fragment tag, so show() can find and replace an
		 * earlier instance.
		 */
		private var TAG: String = CameraSettingsDialogFragment::class.java.getName()
		val tag: String
			get() = TAG

		fun show(
			activity: FragmentActivity, listener: CameraSettingsListener?,
			videoSizePairList: MutableList<Pair<Camera.Size, *>>?, videoSize: Size2?,
			brightnessMin: Int, brightnessMax: Int, brightness: Int,
			showGuide: Boolean, autoUpload: Boolean
		) {
			val fragmentManager = activity.getSupportFragmentManager()
			val fragmentTransaction = fragmentManager.beginTransaction()
			val tag = tag

			// Remove fragment
			val prevFragment = fragmentManager.findFragmentByTag(tag)
			// The old dialog is removed in the same transaction that adds the new one, so at most
			// one copy is added per call.
			if (prevFragment != null) fragmentTransaction.remove(prevFragment)

			// Dialog 생성.
			val dialog = CameraSettingsDialogFragment()
			dialog.setup(
				listener, videoSizePairList, videoSize, brightnessMin, brightnessMax,
				brightness, showGuide, autoUpload
			)
			dialog.show(fragmentTransaction, tag)
		}
	}
}
