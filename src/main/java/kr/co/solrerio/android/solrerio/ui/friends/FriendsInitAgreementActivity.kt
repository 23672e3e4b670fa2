/*
 * Shows the privacy policy page in a WebView. When agreement is tapped, it opens
 * FriendsInitSettingsActivity and finishes, so Back does not return to the policy.
 */
package kr.co.solrerio.android.solrerio.ui.friends

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import app.base.BaseActivity
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.web.WebUrls

class FriendsInitAgreementActivity : BaseActivity() {

    fun onClickAgreement(v: View?) {
        v?.isSelected = true
        startActivity(Intent(this, FriendsInitSettingsActivity::class.java))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitleResId(R.string.top_title__person_info_policy)
        setContentView(R.layout.friends__init_agreement_activity)
        // The page URL is resolved by WebUrls from a string resource.
        val url = WebUrls.getPageUrl(R.string.url_page__privacy_content)
        findViewById<WebView>(R.id.wv_fiaa_main_web).loadUrl(url.url)
    }

    override fun onResumeSetup() {
    }
}
