/*
 * Shows a web page whose page type defaults to BlackMembership and lets the page's script start a
 * purchase. Before superclass creation and after each new intent, the activity's intent gains a
 * webPageType extra if it lacks one. A PurchaseBridge is then registered on the page, and its
 * script callback opens PurchaseInicisWebActivity with the item title and amount.
 */
package kr.co.solrerio.android.solrerio.ui.purchase

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView

import app.common2.AppConstants
import app.core.SyLog

import kr.co.solrerio.android.solrerio.web.WebBridge
import kr.co.solrerio.android.solrerio.web.WebViewActivity

/**
 * 블랙 멤버쉽 소개 페이지를 보여줌
 */
class BlackMembershipWebActivity : WebViewActivity() {
    // =========================================================================
    // WebViewActivity Override
    // =========================================================================
    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate so the extra is already present when WebViewActivity's
        // onCreate runs.
        ensurePageTypeExtra()

        super.onCreate(savedInstanceState)

        PurchaseBridge(
            AppConstants.Screen.BlackMembership,
            webPage.title,
            this,
            _wvMain,
        ).also {
            webPage.addJsInterface(it)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Works on the activity's current intent, not on the intent parameter.
        ensurePageTypeExtra()
    }

    // =========================================================================
    // PurchaseBridge
    // =========================================================================
    private inner class PurchaseBridge(
        wpt: AppConstants.Screen,
        pageTitle: String,
        activity: Activity,
        wvMain: WebView,
    ) : WebBridge(wpt, pageTitle, activity, wvMain) {
        /**
         * Called from page script on a non-UI thread, so the purchase screen is started through
         * runOnUiThread. It returns early when the activity title is null, when the activity is no
         * longer alive, or when the bridge's activity is not a BlackMembershipWebActivity.
         */
        @JavascriptInterface
        fun onPurchaseBlackMembership(
            itemTitle: String,
            payAmount: String,
        ) {
            "onPurchaseBlackMembership {title:$itemTitle, payAmount:$payAmount}".also {
                SyLog.debug(it)
            }

            this@BlackMembershipWebActivity.title ?: return

            if (!isActivityAlive) {
                return
            }

            val blackActivity = activity as? BlackMembershipWebActivity ?: let {
                SyLog.infoWithTag("OK_web", "this activity is not [BlackMembershipWebActivity]")
                return
            }

            runOnUiThread {
                blackActivity.startPurchaseInicis(blackActivity, itemTitle, payAmount)
            }
        }
    }

    private fun ensurePageTypeExtra() {
        // Default the page type to BlackMembership when the intent does not carry one.
        val bundle = intent.extras

        if (bundle == null || !bundle.containsKey("webPageType")) {
            intent.putExtra("webPageType", AppConstants.Screen.BlackMembership)
        }
    }

    private fun startPurchaseInicis(
        activity: BlackMembershipWebActivity,
        itemTitle: String,
        payAmount: String,
    ) {
        Intent(activity, PurchaseInicisWebActivity::class.java).apply {
            putExtra("PiwPayItemTitle", itemTitle)
            // The amount must be a plain integer string: "15000" becomes 15000, while "15,000"
            // throws NumberFormatException.
            putExtra("PiwPayAmount", payAmount.toInt())
        }.also { i ->
            activity.startActivity(i)
        }
    }
}
