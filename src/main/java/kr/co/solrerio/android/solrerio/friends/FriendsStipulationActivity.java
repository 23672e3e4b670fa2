/*
 * Shows the privacy policy page in a WebView and, once the user agrees, replaces itself with
 * FriendsSetupActivity.
 */
package kr.co.solrerio.android.solrerio.friends;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import common.lib.android.app.util.core.Logger;

import kr.co.solrerio.android.solrerio.R;
import kr.co.solrerio.android.solrerio.base.BaseActivity;
import kr.co.solrerio.android.solrerio.web.WebPage;

/** 
 * 친구설정 약관 액티비티
 * - @Class Name    : FriendsStipulationActivity.java
 * - @Description   : 친구설정 약관 액티비티
 */
public class FriendsStipulationActivity extends BaseActivity {

	private WebView			privacyWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTopTitle(R.string.top_title__person_info_policy); 
		setContentView(R.layout.friends_fm__stipulation_activity);

		privacyWebView = (WebView) findViewById(R.id.freinds_fm__stipulation__wv_stipulation);
	}

	@Override
	protected void onContentResume() {		
		// Reloads the page on every content resume, using the URL registered for the privacy
		// content page.
		String reqUrl = WebPage.get(R.string.url_page__privacy_content).url;

		Logger.info("OK_web", "reqUrl:" + reqUrl);

		privacyWebView.loadUrl(reqUrl);
	}

	/** 
	 * 동의함 클릭
	 */
	public void onClickAgreement(View view) {
		view.setSelected(true);

		startActivity(new Intent(this, FriendsSetupActivity.class) );
		// Finishing here means Back from the setup screen does not return to this agreement page.
		finish();
	}
}
