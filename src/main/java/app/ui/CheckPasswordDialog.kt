/*
 * Shows a fixed-size, untitled password prompt and hands the typed text to a listener supplied by
 * the caller. show2 replaces any instance already under the class-name tag and shows a new one
 * holding the listener. onViewCreated wires the OK and Cancel buttons to companion handlers that
 * either read the field or dismiss. OK does not close the dialog itself, while Cancel and any
 * pause of the fragment dismiss it with state loss allowed.
 */
package app.ui

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.core.SyLog
import kr.co.solrerio.android.solrerio.R

class CheckPasswordDialog : DialogFragment {
    /**
     * Set only by the constructor and invoked on every OK click with the field's current text,
     * which may be empty.
     */
    private var listener: OnPasswordListener

    constructor(callback: OnPasswordListener) {
        listener = callback
    }

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.common__custom_dialog)
    }

    override
    fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val window = dialog.window!!
        window.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.teeup_champ__private_champ_check_pwd_dialog, container)
    }

    override fun onPause() {
        super.onPause()
        // Because the dialog is dismissed on pause, the prompt does not survive the app going to
        // the background, and the caller must call show2 again.
        dismissAllowingStateLoss()
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog ?: return

        val window = dialog.window!!
        val decorView = window.decorView
        // getDimension yields pixels as a float and toInt truncates, so 300.75 becomes 300.
        val windowW = resources.getDimension(R.dimen.teeup_champ__dlg__check_private_pwd_dlg_w).toInt()
        val windowH = resources.getDimension(R.dimen.teeup_champ__dlg__check_private_pwd_dlg_h).toInt()
        dialog.window!!.setLayout(windowW, windowH)
        // refresh window
        dialog.window!!.decorView.invalidate()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without an activity the buttons are never wired, so neither OK nor Cancel responds.
        if (activity == null) {
            SyLog.warn("DialogFragment activity is null")
            return
        }

        isCancelable = true
        view.findViewById<AppCompatButton>(R.id.btn_tcpccpd_ok).setOnClickListener { v -> onOkClicked(view, this, v) }

        view.findViewById<AppCompatButton>(R.id.btn_tcpccpd_cancel).setOnClickListener { view -> onCancelClicked(this, view) }
    }

    interface OnPasswordListener {
        fun onPasswordEntered(pwd: String)
    }

    companion object {
        private var tagname = CheckPasswordDialog::class.java.name

        fun getTagName(): String {
            return CheckPasswordDialog.Companion.tagname
        }

        fun show2(activity: FragmentActivity, listener: OnPasswordListener) {
            val fm = activity.supportFragmentManager
            val ft = fm.beginTransaction()
            val tagName = CheckPasswordDialog.getTagName()
            val fragment = fm.findFragmentByTag(tagName)
            // The older instance is removed in the same transaction that shows the new one, so the
            // new dialog replaces whatever was registered under this tag.
            if (fragment != null)
                ft.remove(fragment)

            CheckPasswordDialog(listener).show(ft, tagName)
        }

        private fun onOkClicked(view: View, dialog: CheckPasswordDialog, clickedView: View) {
            val et = view.findViewById<AppCompatEditText>(R.id.et_tcpccpd_pwd)
            val pwd = et.text.toString()
            // Only a masked placeholder is logged here, not the typed password.
            SyLog.debug("pwd:****")
            dialog.listener.onPasswordEntered(pwd)
        }

        private fun onCancelClicked(dialog: CheckPasswordDialog, view: View) {
            dialog.dismissAllowingStateLoss()
        }
    }
}
