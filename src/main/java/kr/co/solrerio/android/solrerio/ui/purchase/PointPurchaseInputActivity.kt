/*
 * Lets a signed-in user choose how many points to buy and confirm the purchase. A watcher rewrites
 * each edit with thousands separators, caps it at 50,000 and copies the text into the pay amount
 * view, which onClickOk parses back as the amount. The first tap on the input offers preset
 * amounts; later taps only move the cursor. OK rejects amounts under 1,000; otherwise a
 * non-cancelable dialog starts PurchaseInicisWebActivity with the amount as PiwPayAmount and
 * closes this screen.
 */
package kr.co.solrerio.android.solrerio.ui.purchase

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.base.BaseActivity
import app.core.UiHelper
import auth.UserSession
import java.text.DecimalFormat
import kr.co.solrerio.android.solrerio.R

class PointPurchaseInputActivity : BaseActivity() {
    private lateinit var accountIdView: TextView
    private lateinit var pointInput: EditText
    private lateinit var payAmountView: TextView
    // set once the favorites list has been shown; later clicks only move the cursor
    private var favoritesShown = false

    private val pointFormat = DecimalFormat("##,###,###")
    // reformats the entered points (capped at 50,000) and mirrors them into the pay amount
    private val pointWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        // The watcher is detached before setText so the rewrite does not re-enter
        // afterTextChanged, then reattached at the end. Example: typing 123456 parses to 123456,
        // is capped to 50000, shown as 50,000, and the cursor is placed at the end.
        override fun afterTextChanged(s: Editable) {
            pointInput.removeTextChangedListener(this)
            val points = minOf(parsePoints(s), 50000)
            val formatted = pointFormat.format(points)
            pointInput.setText(formatted)
            pointInput.setSelection(formatted.length)
            payAmountView.text = formatted
            pointInput.addTextChangedListener(this)
        }
    }

    fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(pointInput.windowToken, 0)
        pointInput.clearFocus()
    }

    /**
     * Strips every non-digit and parses what remains. With null it reads the pay amount view,
     * which holds the same formatted text. Empty text yields 0. Digits too long for Int throw
     * NumberFormatException, which is logged and also yields 0, so an overflowing entry resets to
     * 0 rather than 50,000.
     */
    private fun parsePoints(editable: Editable?): Int {
        val value = editable?.toString() ?: payAmountView.text.toString()
        if (!TextUtils.isEmpty(value)) {
            try {
                return value.replace("[^\\d]".toRegex(), "").toInt()
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }

        }
        return 0
    }

    override fun onResumeSetup() {
        val us = UserSession.getInstance()
        // Without valid user data the screen closes before the account id is shown.
        if (!us.isUserDataValid) {
            Toast.makeText(this, R.string.login__msg_login_need_service, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        accountIdView.text = us.userId
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.point_purchase__input_activity)
        setTitleResId(R.string.top_title__point_purchase)

        accountIdView = findViewById(R.id.point_purchase__tv_account_id)

        pointInput = findViewById(R.id.point_purchase__et_gain_point)
        pointInput.addTextChangedListener(pointWatcher)
        // The preset amounts are already in the watcher's format. The last entry is the localized
        // direct-input label.
        val favorites = arrayOf("1,000", "5,000", "10,000", "20,000", "50,000", getString(R.string.point_purcahse__point_list_direct_input))
        pointInput.setOnClickListener {
            if (favoritesShown) {
                pointInput.setSelection(pointInput.text.length)
            } else {
                favoritesShown = true
                AlertDialog.Builder(this).setItems(favorites) { dialog, index ->
                    // the last entry means direct input
                    if (index != favorites.size - 1) {
                        // setText runs the watcher, so the pay amount view updates as well.
                        pointInput.setText(favorites[index])
                    } else {
                        pointInput.setSelection(pointInput.text.length)
                    }
                }.create().show()
            }
        }
        pointInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId and 0xFF > 0) hideKeyboard()
            true
        }
        payAmountView = findViewById(R.id.point_purchase__tv_purchase_amount)

        // The 1,000 minimum and 50,000 maximum are formatted the same way as the input.
        findViewById<TextView>(R.id.point_purchase__tv_gain_point_description).text = String.format(getString(R.string.point_purcahse__gain_point_description_format), pointFormat.format(1000L), pointFormat.format(50000L))
    }

    fun onClickCancel(v: View?) {
        finish()
    }

    fun onClickOk(v: View?) {
        val payAmountText = payAmountView.text.toString()
        // payAmountText keeps the formatted string for the dialog, while op is the number that is
        // checked and passed on.
        val op = parsePoints(null)
        if (op < 1000) {
            val minPointText = pointFormat.format(1000L)
            val msg = String.format(getString(R.string.point_purcahse__min_gain_point_msg_format), minPointText)
            UiHelper.showToast(this, msg)
            return
        }

        val fmt = getString(R.string.point_purcahse__purchase_check_msg_format)
        AlertDialog.Builder(this)
                .setMessage(String.format(fmt, payAmountText))
                .setCancelable(false)
                .setPositiveButton(R.string.point_purcahse__purchase_agree) { dialog, which ->
                    val intent = Intent(this@PointPurchaseInputActivity, PurchaseInicisWebActivity::class.java)
                    // The extra is an Int, so 5,000 on screen is sent as 5000.
                    intent.putExtra("PiwPayAmount", op)
                    startActivity(intent)
                    finish()
                }
                .setNegativeButton(R.string.etc__cancel, null)
                .show()
    }

    companion object
}
