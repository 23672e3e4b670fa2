/*
 * Runs a point purchase through a payment web page inside a WebView and leaves once the page
 * reports completion. onCreate builds the table of card-payment apps and configures the WebView.
 * requestPurchase then POSTs the member number and point amount to the purchase page, and
 * firstRequestSent keeps this to one POST, also across onNewIntent. Links from the page that are
 * not http, https or javascript are turned into intents that launch a card app; when no app is
 * installed, they lead to an install dialog or a store search. The page calls purchaseFinish
 * through the JavaScript object named android, and handlePurchaseResult finishes the activity on
 * every result.
 */
package kr.co.solrerio.android.solrerio.ui.purchase;

import common.lib.android.app.util.HttpUtil;
import common.lib.android.app.util.core.Logger;
import common.lib.android.app.util.core.VersionUtil;
import common.lib.android.app.util.core.config.BuildType;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kr.co.solrerio.android.solrerio.R;
import kr.co.solrerio.android.solrerio.core.AppConfig;
import kr.co.solrerio.android.solrerio.core.account.AccountManager;
import kr.co.solrerio.android.solrerio.core.type.WebViewUse;
import kr.co.solrerio.android.solrerio.web.JsBridge;
import kr.co.solrerio.android.solrerio.web.WebPage;
import kr.co.solrerio.android.solrerio.web.WebViewActivity;

/**
 * 이니시스 포인트 구매 전용 액티비티
 */
public class PointPurchaseInicisWebActivity extends Activity {

	/**
	 * Set only after the POST was issued; later requestPurchase calls still check login and extras
	 * but skip posting.
	 */
	private boolean	firstRequestSent = false;

	/** 결제수단 어플 */
	private PaymentApp[] paymentApps = null;
	/**
	 * One card-payment app: its scheme is matched as a prefix of an intent's data string, and its
	 * name and package feed the install dialog.
	 */
	private class PaymentApp {
		private String scheme;
		private String appName;
		private String packageName;

		/**
		 * 생성자
		 * @param scheme 해당 결제수단에서 사용하는 scheme
		 * @param appName 해당 결제수단의 이름
		 * @param packageName 해당 결제수단의 패키지 ID
		 */
		public PaymentApp(String scheme, String appName, String packageName) {
			this.scheme = scheme;
			this.appName = appName;
			this.packageName = packageName;
		}

		String getAppName() {
			return appName;
		}
		String getPackageName() {
			return packageName;
		}

		String getScheme() {
			return scheme;
		}
	}

	/**
	 * 어플 설치 확인 다이얼로그
	 */
	private AlertDialog	installDialog;

	/**
	 * 결제수단 어플 설치 다이알로그 오픈 루틴
	 * @param appName 결제수단 이름
	 * @param packageName 결제 수단 패키지
	 */
	private void showInstallPaymentApp(String appName, String packageName) {
		// The message resource is a format string that the app name fills. The built dialog
		// replaces any earlier one held in installDialog.
		final String dLogMsg = String.format(getString(R.string.point_purcahse__install_payment_app), appName);
		installDialog = new AlertDialog.Builder(this)
		.setMessage(dLogMsg)
		.setPositiveButton(R.string.point_purcahse__install, new InstallPackageClickListener(this, packageName))
		.setNegativeButton(R.string.etc__cancel, new CancelInstallClickListener(this))
		.create();
		installDialog.show();
	}

	/** 
	 * ISP결제시 사용하는 ISP어플을 설치하도록 팝업창으로 유도하는 코드
	 */
	private void showInstallPaymentAppDialog() {
		// Same dialog as showInstallPaymentApp but for the ISP app, whose name comes from a string
		// resource and whose listeners take no package.
		final String dLogMsg = String.format(getString(R.string.point_purcahse__install_payment_app),getString(R.string.point_purcahse__payment_app_isp));
		installDialog = new AlertDialog.Builder(this)
		.setMessage(dLogMsg)
		.setPositiveButton(R.string.point_purcahse__install, new InstallClickListener(this) )
		.setNegativeButton(R.string.etc__cancel, new CancelClickListener(this) )
		.create();
		installDialog.show();
	}

	/**
	 * 결제 결과 에러 처리코드 
	 */
	enum PurchaseResult {
		/**
		 * Only the finish code is positive; every failure code is negative, and
		 * handlePurchaseResult simply finishes for those.
		 */
		INICIS_FINISH(1),
		FAIL_UNKNOWN(-1),
		FAIL_NO_LOGIN(-2),
		FAIL_INVALID_PARAM(-3),
		FAIL_PARAM_ENCODING(-4),
		FAIL_INICIS_PURCHASE(-5);

		private int code;
		PurchaseResult(int code) {
			this.code = code;
		}

		@Override
		public String toString() {
			// Builds, for example, "Point Purcahse Result : FAIL_NO_LOGIN(-2)"; every constant's
			// code has its own case, so none of them reaches the default branch.
			StringBuffer sb = new StringBuffer();
			sb.append("Point Purcahse Result : ");
			switch(code) {
			case -5:  sb.append("FAIL_INICIS_PURCHASE");  break;
			case -4:  sb.append("FAIL_PARAM_ENCODING");  break;
			case -3:  sb.append("FAIL_INVALID_PARAM");  break;
			case -2:  sb.append("FAIL_NO_LOGIN");  break;
			case -1:  sb.append("FAIL_UNKNOWN");  break;
			case  1:  sb.append("INICIS_FINISH");  break;
			default:  sb.append("invalid");
			}

			return sb.append("(").append(code).append(")").toString();
		}
	}

	/**
	 * 이니시스 웹뷰결제 자바스크립트 브릿지
	 */
	class PurchaseJsBridge extends JsBridge {

		/**
		 * 생성자
		 *  @param activity
		 */
		public PurchaseJsBridge(Activity activity, WebView webView) {
			super(activity, webView);
		}

		/**
		 * 결제 완료시 웹페이지에서 호출되는 메서드
		 */
		@JavascriptInterface
		public void purchaseFinish() {
			// Methods exposed through JavascriptInterface run on a WebView background thread, so
			// the work is moved to the UI thread.
			PointPurchaseInicisWebActivity.this.runOnUiThread( new PurchaseFinishRunnable(this) );
		}
	}

	private WebView webView;

	/**
	 * 화면 로그 출력
	 * @param log
	 */
	private void appendLog(String log) {
		// Release builds skip both the log line and the on-screen panel.
		if(AppConfig.getInstance().getBuildType() == BuildType.Release) return;

		// For log "abc" at 14:03:07 the appended text is "[14:03:07]abc" followed by a newline.
		String timeString = "[" + new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date()) + "]";
		timeString = timeString + log + "\n";
		Logger.debug(timeString);
		logView.append(timeString);
		// Scrolls the panel to its end from a later UI-thread message rather than during the
		// append.
		logScroll.post(new ScrollToBottomRunnable(this) );
	}

	/**
	 * Copied from the intent extras only when the first request is sent.
	 */
	private int	payAmount;
	private String payAmountString;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Does not depend on the layout; it fills the table that shouldOverrideUrlLoading
		// searches.
		initPaymentApps();
		setContentView(R.layout.point_purchase__inicis_webview_activity);

		logScroll = (ScrollView) findViewById(R.id.point_purchase__inicis__sv_log);
		logView = (TextView) findViewById(R.id.point_purchase__inicis__tv_log);

		webView = (WebView) findViewById(R.id.point_purchase__inicis__wv_main);
		// Must run before requestPurchase, which posts into this WebView.
		setupWebView();

		// The log panel is shown only on non-release builds with the log view enabled.
		if(AppConfig.getInstance().getBuildType() != BuildType.Release && AppConfig.getInstance().isLogViewEnabled() ) {
			logScroll.setVisibility(View.VISIBLE);

			logView.setLongClickable(true);
			logView.setOnLongClickListener(new LogLongClickListener(this) );

		} else {
			logScroll.setVisibility(View.GONE);
		}

		// null means the POST was sent now or had been sent before; any other result finishes the
		// activity at once.
		PurchaseResult result = requestPurchase();
		if(result != null) {
			// 이 경우는 처음 요청에서 실패한 경우
			// 여기서 결과를 보내야 하나 finish를 할 것이다
			handlePurchaseResult(result);
		}
	}

	/**
	 * 새로 전달된 인텐트로 결제 요청을 다시 처리
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// setIntent makes getIntent in requestPurchase see the new extras; after the first POST
		// only their checks run, and a failed check still finishes the activity.
		setIntent(intent);
		PurchaseResult result = requestPurchase();
		if(result != null) {
			// 이 경우는 처음 요청에서 실패한 경우
			// 여기서 결과를 보내야 하나 finish를 할 것이다
			handlePurchaseResult(result);
		}
	}

	/**
	 * 지원 PG 결제앱 초기화
	 */
	private void initPaymentApps() {
		// Builds the table once per instance; the array size matches the seven entries below.
		if(paymentApps != null) return;

		paymentApps = new PaymentApp[7];

		int i = 0;
		paymentApps[i++] = new PaymentApp("hdcardappcardansimclick://",getString(R.string.point_purcahse__payment_app_hyundai_app_card),"com.hyundaicard.appcard");
		paymentApps[i++] = new PaymentApp("shinhan-sr-ansimclick://",getString(R.string.point_purcahse__payment_app_shinhan_app_card),"com.shcard.smartpay");
		paymentApps[i++] = new PaymentApp("mpocket.online.ansimclick://",getString(R.string.point_purcahse__payment_app_samsung_app_card),"kr.co.samsungcard.mpocket");
		paymentApps[i++] = new PaymentApp("lottesmartpay://",getString(R.string.point_purcahse__payment_app_lotte_smart_pay),"com.lotte.lottesmartpay");
		paymentApps[i++] = new PaymentApp("lotteappcard://",getString(R.string.point_purcahse__payment_app_lotte_app_card),"com.lcacApp");
		paymentApps[i++] = new PaymentApp("kb-acp://",getString(R.string.point_purcahse__payment_app_kb_app_card),"com.kbcard.cxh.appcard");
		paymentApps[i++] = new PaymentApp("hanaansim://",getString(R.string.point_purcahse__payment_app_hana_app_card),"com.hanaskcard.rocomo.potal");
	}

	/**
	 * 결제 처리
	 */
	private PurchaseResult requestPurchase() {

		// The do-while(false) lets break skip the POST when it was already sent and fall through
		// to return null.
		do {
			if(! AccountManager.getInstance().isLoggedIn() ) {
				Logger.warn("no login");
				return PurchaseResult.FAIL_NO_LOGIN;
			}

			Intent intent = getIntent();
			if(intent == null) {
				Logger.warn("intent is empty");
				return PurchaseResult.FAIL_INVALID_PARAM;
			}

			final long memberNo = AccountManager.getInstance().getMemberNo();

			// A missing extra gives -1, so both absence and values below 1, such as 0, are
			// rejected.
			int payAmount = intent.getIntExtra("payAmount", -1);
			if(payAmount < 1) {
				Logger.warn("invalid pay amount(" + payAmount + ")");
				return PurchaseResult.FAIL_INVALID_PARAM;
			}

			String payAmountString = intent.getStringExtra("payAmountString");
			if(TextUtils.isEmpty(payAmountString)) {
				Logger.warn("empty pay amount string");
				return PurchaseResult.FAIL_INVALID_PARAM;
			}

			if(firstRequestSent) {
				Logger.warn("already first request");
				break;
			}

			this.payAmount = payAmount;
			this.payAmountString = payAmountString;

			try {
				String reqUrl = WebPage.get(R.string.url_page__point_purchase).url;
				// An UnsupportedEncodingException while building the parameters becomes
				// FAIL_PARAM_ENCODING, and no POST is made.
				HttpUtil.ParamBuilder paramBuilder = new HttpUtil.ParamBuilder("UTF-8");
				paramBuilder.add("mb_no", memberNo);
				paramBuilder.add("point", this.payAmount);
				String param = paramBuilder.build();

				// purchase 페이지를 POST방식으로 호출
				webView.postUrl(reqUrl, param.getBytes());
				Logger.info("webview url:" + reqUrl);
				Logger.debug("post param:" + param);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();

				return PurchaseResult.FAIL_PARAM_ENCODING;
			}

			// Reached only after postUrl was called, so a failed check or encoding leaves the flag
			// false and a later intent may still send.
			firstRequestSent = true;
		} while(false);

		return null;	
	}

	/**
	 * 결제등 관련 로그 표시 텍스트뷰
	 */
	private TextView		logView;
	/**
	 * 스크롤뷰
	 */
	ScrollView	logScroll;

	/**
	 * web view init
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		final WebSettings webViewPreferences = webView.getSettings();

		CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();

		// A networkaddress.cache.ttl of 0 stops Java from caching successful DNS lookups; it is
		// set both as a system and as a security property.
		System.setProperty("networkaddress.cache.ttl", "0");
		Security.setProperty("networkaddress.cache.ttl", "0");
		// Together with the cache and database clearing below, each purchase page load starts
		// without cached content.
		webViewPreferences.setCacheMode(WebSettings.LOAD_NO_CACHE);

		webView.clearCache(true);
		webView.clearHistory();
		webView.clearView();
		deleteDatabase("webview.db");
		deleteDatabase("webviewCache.db");

		// 웹뷰에서 쿠키정보를 사용할 수 있도록 setting
		cookieManager.setAcceptCookie(true);

		// The third-party cookie and mixed-content settings exist only from Lollipop on, hence the
		// version checks.
		if(VersionUtil.isLollipopOrLater()) {
			cookieManager.setAcceptThirdPartyCookies(this.webView, true);
		}
		if(VersionUtil.isLollipopOrLater()) {
			webViewPreferences.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}

		webViewPreferences.setDefaultTextEncodingName("UTF-8");
		webViewPreferences.setSupportZoom(true);
		webViewPreferences.setBuiltInZoomControls(true);

		webView.getSettings().setSavePassword(false);
		webView.setHapticFeedbackEnabled(false);
		webView.setLongClickable(false);
		webView.setOnLongClickListener(new WebViewLongClickListener(this) );

		webView.setWebChromeClient(new PurchaseChromeClient());
		webView.setWebViewClient(new PurchaseWebViewClient());

		// 웹뷰에서 자바스크립트 실행가능하도록
		webView.getSettings().setJavaScriptEnabled(true);
		// The page reaches PurchaseJsBridge as the JavaScript object named android, for example by
		// calling android.purchaseFinish().
		webView.addJavascriptInterface(new PurchaseJsBridge(this, webView), "android");

		// Removes session cookies left from earlier sessions before the first load, then syncs the
		// cookie store.
		cookieManager.removeSessionCookie();
		cookieSyncManager.sync();
	}

	private class PurchaseChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Only delegates; progress is not shown.
			super.onProgressChanged(view, newProgress);
		}
	}

	/**
	 * 이니시스 결제 웹클라이언트 
	 */
	private class PurchaseWebViewClient extends WebViewClient {

		@Override
		public void onLoadResource(WebView view, String url) {

			super.onLoadResource(view, url);
		}

		/**
		 * Page start and finish need no handling here.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) { 

		}

		@Override
		public void onPageFinished(WebView view, String url) {

		}

		/**
		 * onReceivedError 실패할 경우
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Replaces the failed page with a UTF-8 HTML body that shows the error code and
			// description.
			view.loadData("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/></head><body>"
					+"errorCode : ("+ errorCode + ")" + description +"</body></html>","text/html","utf-8");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			appendLog("shouldOverrideUrlLoading:" + url);
			// WebView에서 신용카드 결제창에서 ISP 같은 어플 설치가 필요한 경우
			// 마켓으로 이동하도록 하는 작업 
			if(url.startsWith("http://") || url.startsWith("https://") || url.startsWith("javascript:") ) {
				// Web and javascript: URLs stay in the WebView; returning false lets it load them
				// itself.
				return false;
			} else {
				Uri uri = null;

				final Intent intent;
				try {
					Logger.debug("intent url : " + url);

					intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME );
					Logger.debug("intent getDataString : " + intent.getDataString());
					Logger.debug("intent getPackage : " + intent.getPackage());

					uri = Uri.parse(intent.getDataString());
				} catch (URISyntaxException e) {
					Logger.error("URI syntax error : " + url + ":" + e.getMessage());
					return false;
				}

				// Relaunches only the data URI as a plain VIEW intent, so a package named in the
				// intent URI is not used to start it.
				Intent excepIntent = new Intent(Intent.ACTION_VIEW, uri);

				try {
					// 설치한 앱으로 이동
					startActivity(excepIntent);
				} catch(ActivityNotFoundException ex) {
					Logger.error("INIPAYMOBILE, ActivityNotFoundException INPUT >> " + url);
					Logger.error("INIPAYMOBILE", "INIPAYMOBILE, uri.getScheme()" + excepIntent.getDataString());
					// 설치되지 않은 앱이라면 스토어로 이동

					if(url.startsWith("ispmobile://")){
						// A blank page replaces the failed link before the install dialog opens.
						view.loadData("<html><body></body></html>", "text/html", "euc-kr");

						showInstallPaymentAppDialog();
						return false;
					}  else {
						for(int i=0; i<paymentApps.length; i++) {
							if (excepIntent.getDataString().startsWith(paymentApps[i].getScheme())) {
								view.loadData("<html><body></body></html>", "text/html", "euc-kr");

								showInstallPaymentApp(paymentApps[i].getAppName(), paymentApps[i].getPackageName());
								return false;
							}
						}
					}

					if(url.startsWith("intent://") ){

						Intent excepIntent2;
						try { 

							excepIntent2 = Intent.parseUri(url, Intent.URI_INTENT_SCHEME );
							String packagename = excepIntent2.getPackage();
							Logger.debug("excepIntent getPackage : " + packagename);

							// 스토어로 이동
							Intent marketIntent = new Intent (Intent.ACTION_VIEW);
							marketIntent.setData (Uri.parse("market://search?q=" + packagename));
							startActivity(marketIntent);

						} catch (URISyntaxException e1) {
							Logger.error("INTENT:// 인입될시 예외 처리  오류 : " + e1);
						}

					} 
				}
				// true tells the WebView not to load the URL, whether the app started, the store
				// search opened or nothing matched.
				return true;
			}
		}
	}

	/**
	 * 이니시스 결과 처리
	 * @param purchaseResult
	 */
	private void handlePurchaseResult(PurchaseResult purchaseResult) {
		// A null result is treated as FAIL_UNKNOWN.
		if(purchaseResult == null) {
			purchaseResult = PurchaseResult.FAIL_UNKNOWN;
		}

		Logger.info("purchase result:" + purchaseResult);
		// Only a finished purchase opens WebViewActivity with use set to WebViewUse.Point; every
		// result then finishes this activity.
		if(purchaseResult == PurchaseResult.INICIS_FINISH) {
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("use",WebViewUse.Point);
			startActivity(intent);
		}

		finish();
	}
}
