/*
 * Shows the privacy policy page in a WebView. Tapping the agreement control marks it selected,
 * opens FriendsInitSettingsActivity and finishes this screen, so going back does not return to the
 * policy.
 */
package kr.co.solrerio.android.solrerio.friends

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import base.BaseActivity
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.web.WebCache

class FriendsInitAgreementActivity : BaseActivity() {

    fun onClickAgreement(v: View?) {
        v?.isSelected = true
        startActivity(Intent(this, FriendsInitSettingsActivity::class.java))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTopTitle(R.string.top_title__person_info_policy)
        setContentView(R.layout.friends__init_agreement_activity)

        // Loaded after setContentView, so the WebView already exists.
        val urlStr = WebCache.page(R.string.url_page__privacy_content).url
        findViewById<WebView>(R.id.wv_fiaa_main_web).loadUrl(urlStr)
    }

    override fun onRefresh() {
    }
}
