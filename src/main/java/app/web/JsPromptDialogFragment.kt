/*
 * Shows a JavaScript prompt as a DialogFragment with a title, optional message, text input and
 * OK/cancel buttons, all configured from a JsPromptParam. The companion show method removes any
 * fragment already under this tag before adding the new one. OK passes the typed text to
 * JsPromptResult.confirm and cancel calls cancel, and each then dismisses with state loss allowed.
 * The view binding exists only between onCreateView and onDestroyView. Pausing cancels the result
 * and dismisses, so the dialog does not stay up behind a screen that is being left.
 */
package app.web

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.JsPromptResult
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.core.SyLog
import app.ui.binding.OthersJsPromptDlgBinding
import kr.co.solrerio.android.solrerio.R

class JsPromptDialogFragment(
    private var promptResult: JsPromptResult?,
    private var param: JsPromptParam
) : DialogFragment() {

    companion object {
        private var TAG = JsPromptDialogFragment::class.java.name
        fun getTag() = TAG

        fun show(activity: FragmentActivity,
                 promptResult: JsPromptResult?,
                 param: JsPromptParam
        ): JsPromptDialogFragment {
            val fManager = activity.supportFragmentManager

            val tr = fManager.beginTransaction()

            // 이전에 보이는 Dialog 삭제
            fManager.findFragmentByTag(getTag())?.let {
                tr.remove(it)
            }

            val dialogFragment = JsPromptDialogFragment(promptResult, param)
            dialogFragment.show(tr, getTag())
            return dialogFragment
        }

        private fun onConfirmClicked(fragment: JsPromptDialogFragment, view: View) {
            // Reads the input at click time; binding is set here because the click comes from a
            // view it inflated.
            val inputData = fragment.binding!!.input.text.toString();
            SyLog.debug("inputData:$inputData")
            fragment.promptResult?.confirm(inputData)
            fragment.dismissAllowingStateLoss()
        }

        private fun onCancelClicked(fragment: JsPromptDialogFragment, view: View) {
            fragment.promptResult?.cancel()
            fragment.dismissAllowingStateLoss()
        }
    }

    private var binding: OthersJsPromptDlgBinding? = null

    ///////////////////////////////////////////// DialogFragment Override /////////////////////////////////////////////

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.common__custom_dialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Also drops the title feature on the window itself; requestFeature must run before
        // content is set, hence right after creation.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView( inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        binding = OthersJsPromptDlgBinding.inflate(inflater, container, false)

        var root = binding!!.root

        // dialog parm init
        if (!param.topTitle.isBlank()) {
            binding!!.title.text = param.topTitle
        }

        if (param.message.isBlank()) {
            binding!!.message.visibility = View.GONE
            binding!!.message.text = ""
        } else {
            binding!!.message.visibility = View.VISIBLE
            binding!!.message.text = param.message
        }

        if (!param.inputHint.isBlank()) {
            binding!!.input.hint = param.inputHint
        }

        if (!param.inputDefault.isBlank()) {
            binding!!.input.setText(param.inputDefault)
        }

        if (!param.okBtnTitle.isBlank()) {
            binding!!.okButton.text = param.okBtnTitle
        }


        binding!!.okButton.setOnClickListener {
            Companion.onConfirmClicked(this, it)
        }


        if (!param.cancelBtnTitle.isBlank()) {
            binding!!.cancelButton.text = param.cancelBtnTitle
        }
        binding!!.cancelButton.setOnClickListener {
            Companion.onCancelClicked(this, it)
        }

        // With dlgCancelable at its false default, back press and outside touch do not close the
        // dialog.
        isCancelable = param.dlgCancelable
        return root
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so the fragment holds no reference to views that are already destroyed.
        binding = null
    }

    override fun onPause() {
        super.onPause()
        // 캔슬이 안됬을 것이기 때문에 캔슬 처리
        promptResult?.cancel()

        // Pausing resolves the prompt as cancelled so the page's JS is not left waiting on it.
        dismissAllowingStateLoss()
    }

    override fun onStart() {
        super.onStart()
        dialog ?: return

        // Sets a fixed width from a dimension resource, with height wrapping the content; it runs
        // in onStart once a dialog exists and returns early when there is none.
        val width = resources.getDimension(R.dimen.others_js_prompt_dlg_w).toInt()
        dialog?.window!!.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)

        // 자동으로 리사이즈(데코를 변경해줘야 다시 다이얼로그가 auto되기도함)
        dialog?.window!!.decorView.invalidate()
    }
}
