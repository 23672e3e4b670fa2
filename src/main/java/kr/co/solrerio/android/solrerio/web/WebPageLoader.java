/*
 * Builds and loads the web page for one screen type into an Android WebView. A loader is built
 * from the screen type plus a caller-supplied title, URL and post parameters. attach then binds it
 * to an activity and a WebView and sets up the view, an AppWebViewClient and the JavaScript
 * bridge. load, setWebClient, addJsInterface and setLoadTimeout must come after attach, because
 * they use the stored WebView or client. The screen type drives several switches that pick the
 * title, the URL resource, whether the SSL host is used, what parameters are posted, the load
 * timeout and the client's allow-load flag.
 */
package kr.co.solrerio.android.solrerio.web;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import app.common2.AppConstants;
import app.common2.AppConstants.Screen;
import app.common2.EtcOptions;
import app.core.DeviceFeatures;
import app.core.Logger2;
import app.core.UiHelper;
import app.util.DeviceHelper;
import kr.co.solrerio.android.solrerio.AppConfig;
import kr.co.solrerio.android.solrerio.MyApplication;
import kr.co.solrerio.android.solrerio.R;
import kr.co.solrerio.android.solrerio.ui.swing_analysis.SwingAnalysisActivity;

/**
 * helper to load page url to webview
 */
public class WebPageLoader {
    /**
     * Log tag shared by the debug and info lines written in attach and load.
     */
    private static final String tag = "OK_web";
    /**
     * Shared listener that setWebClient installs when its flag is true; it is stateless, so one
     * instance serves every loader.
     */
    public static final AppWebViewClient.LoadResultListener defaultListener = new AppWebViewClient.LoadResultListener() {

        // Only statusCd 2 and 3 trigger anything; every other code, and errCode in every case, is
        // ignored here.
        @Override
        public void onLoadResult(WebView view, String url, int errCode, int statusCd) {
            // Code 2 replaces the failed page with the local no-network page, using the view that
            // reported the result; code 3 only shows a toast and leaves the current page in place.
            if (2 == statusCd) {
                // show local empty page
                view.loadUrl(WebUrls.getPageUrl(R.string.url_page__no_net).url);
            } else if (3 == statusCd) {
                // show toast
                UiHelper.INSTANCE.showResToast(view.getContext(), R.string.etc__msg_load_webpage_timeout);
            }
            // just ignore other error
        }

        // Answers true for null, empty, local file URLs and two fixed hosts matched by prefix over
        // either http or https; every other URL answers false.
        @Override
        public boolean shouldIgnoreTimeout(String url) {
            // A null URL is checked first so the startsWith calls below never run on null.
            if(url == null)
                return true;
            // The prefix tests are case-sensitive, so an upper-case scheme or host falls through
            // to false.
            if(url.length() == 0)
                return true;

            // from local
            if(url.startsWith("file:///"))
                return true;
            // mobile certificate url 
            return url.startsWith("https://nice.checkplus.co.kr") || url.startsWith(
                    "http://nice.checkplus.co.kr");
        }
    };
    /**
     * type of page to load
     */
    AppConstants.Screen pageType;
    /**
     * Title used by getTitle whenever the page type has no title resource of its own, such as
     * EtcWeb or FailConnection.
     */
    String fallbackTitle;
    /**
     * When true, getUrl passes etcUrl through WebUrls.toNoSslUrl before loading; only read for
     * EtcWeb.
     */
    boolean encodeEtcUrl;
    /**
     * Full URL loaded for the EtcWeb page type; other types take their URL from string resources.
     */
    String etcUrl;
    /**
     * param to adjust url
     */
    String postParams;
    /**
     * Starts empty so the first load records the origin of its URL; later loads keep that first
     * value.
     */
    String loadSchemeHost = "";
    /**
     * Activity, WebView and client stay null until attach, so any call that uses them fails before
     * attach.
     */
    Activity activity;
    WebView webView;
    AppWebViewClient webClient;
    /**
     * Only stores the arguments; nothing touches a WebView until attach is called.
     */
    public WebPageLoader(AppConstants.Screen pageType, String fallbackTitle, boolean encodeEtcUrl, String etcUrl, String postParams) {
        this.pageType = pageType;
        this.fallbackTitle = fallbackTitle;
        this.encodeEtcUrl = encodeEtcUrl;
        this.etcUrl = etcUrl;
        this.postParams = postParams;
    }

    /**
     * @return string of encoded device info  
     */
    private String encodedDeviceInfo() {
        // Stays empty if encoding fails, so the caller then appends an empty mobile_info value.
        String encoded = "";
        StringBuilder s = new StringBuilder();
        s.append("Android ").append(Build.VERSION.RELEASE).append(" / ");
        s.append(DeviceHelper.INSTANCE.getDeviceName());
        s.append(" / ");
        s.append("App v").append(MyApplication.Companion.getInstance().getVerName());

        // URLEncoder turns spaces into '+' and '/' into '%2F', so "Android 13 / Model X / App
        // v1.2" becomes "Android+13+%2F+Model+X+%2F+App+v1.2".
        try {
            encoded = URLEncoder.encode(s.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encoded;
    }

    /**
     * init webframe settings
     */
    private void initWebView(WebBridge jsBridge) {
        // A fresh client is made on each call, and setWebClient copies this loader's activity,
        // page type and timeout into it along with the default listener.
        webClient = new AppWebViewClient();
        setWebClient(webClient, true);

        // Use clearCache(true) to remove all items from the cache
        webView.clearCache(true);
        // The cache is cleared first and then disabled, so each page is fetched from the network
        // rather than reused.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        //
        addJsInterface(jsBridge);
        //
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        // Returning true from the long-click listener consumes the event, so no text-selection or
        // context menu appears on long press.
        webView.setHapticFeedbackEnabled(false);
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return true;
            }
        });
        webView.setLongClickable(false);
        //
        if (DeviceFeatures.instance.hasCompatSupport()) {
            // enable mixed content
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            // This branch turns on cookies, including third-party cookies for this WebView, and
            // allows mixed content.
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        } else {
            // The other branch only creates the CookieSyncManager from the activity, which is why
            // attach must store the activity before calling this method.
            CookieSyncManager.createInstance(activity);
        }
    }

    /**
     * get page title by type
     */
    public String getTitle() {
        // -1 marks "no title resource", which later selects fallbackTitle.
        int titleRes = -1;

        // The Friends types, FailConnection, EtcWeb, ShopList and any type not listed all keep -1
        // and use the caller's title.
        switch(pageType){
            case FriendsTup:
            case FriendsRank:
            case FriendsLong:
            case FriendsNear:
            case FriendInfoPopup: {
                // no need to a title res
            }
            break;
            case ScoreCard:
                titleRes = R.string.top_title__scorecard;
                break;
            case VideoGenic:
                titleRes = R.string.top_title__video_genic;
                break;
            case MyInfo:
                titleRes = R.string.top_title__my_info;
                break;
            case ScreenSetup:
                titleRes = R.string.top_title__screen_setup;
                break;
            case ItemList:
                titleRes = R.string.top_title__item_list;
                break;
            case Point:
                titleRes = R.string.top_title__point;
                break;
            case ServiceInquire:
                titleRes = R.string.top_title__service_inqurie;
                break;
            case CodeLogin:
                titleRes = R.string.top_title__code_login;
                break;
            case NatureCourse:
                titleRes = R.string.top_title__nature_course;
                break;
            case FailConnection: {
                // by given title
            }
            break;
            case EtcWeb: {
                // no need to a title res
                // by given title
            }
            break;
            case Notice:
                titleRes = R.string.top_title__notice;
                break;
            case SetMyFavoriteShop:
                titleRes = R.string.top_title__set_my_favorite_shop;
                break;
            case ViewMyFavoriteShop:
                titleRes = R.string.top_title__view_my_favorite_shop;
                break;
            case BookingList:
                titleRes = R.string.top_title__booking_list;
                break;
            case ShopList: {
            }
            break;
            case Trophy:
                titleRes = R.string.top_title__trophy;
                break;
            case Coin:
                titleRes = R.string.top_title__coin;
                break;
            case MyVideos:
                titleRes = R.string.top_title__my_video;
                break;
            case AiGolf:
                titleRes = R.string.top_title__ai_golf;
                break;
            case JpChampionship:
                titleRes = R.string.top_title__jp_champoinship;
                break;
            case BlackMembership:
                titleRes = R.string.top_title__blackmembership;
                break;
            case ClubChamp:
                titleRes = R.string.top_title__club_champ;
                break;
            case UDRLessonCoupon:
                titleRes = R.string.top_title__udr_lesson_coupon;
                break;
            case TeeUpList:
                titleRes = R.string.top_title__teeup_list;
                break;
            case UdrReservation:
                titleRes = R.string.top_title__udr_reservation;
                break;
            case UdrPro:
                titleRes = R.string.top_title__udr_pro;
                break;
            case MemberJoin:
                titleRes = R.string.top_title__member_join;
                break;
            case MemberModify:
                titleRes = R.string.top_title__member_modify;
                break;
            case MemberFindIdPwd:
                titleRes = R.string.top_title__member_find_id_pwd;
                break;
            case SimpleSignUp:
                titleRes = R.string.top_title__simple_sign_up;
                break;
            case OpenSourceLicense:
                titleRes = R.string.top_title__open_source_license;
                break;
            case AgreeContent:
                titleRes = R.string.top_title__access_term;
                break;
            case PrivacyContent:
                titleRes = R.string.top_title__person_info_policy;
                break;
            default:
                // title is given
                break;
        }

        // Resources are read from the application context, so this works even before attach has
        // set an activity.
        Context context = MyApplication.Companion.getAppContext();
        // Example: Notice resolves to its string resource, while EtcWeb returns fallbackTitle as
        // given.
        String result = titleRes == -1 ? fallbackTitle : context.getString(titleRes);
        // A null or empty fallback title is normalised to "", so callers never receive null.
        if (TextUtils.isEmpty(result))
        {
            result = "";
        }

        return result;
    }

    /**
     * Produces the body that load posts; an empty or null result makes load use a plain GET
     * instead.
     */
    protected String buildUrlWithParams() {
        // OsVer is the query type for every page not matched below, such as Notice or VideoGenic.
        WebUrls.QueryParams.QueryType queryType = WebUrls.QueryParams.QueryType.OsVer;
        String encodedParams;

        switch (pageType) {
            case ScoreCard:
            case MyInfo:
            case ScreenSetup:
            case ItemList:
            case Point:
            case ServiceInquire:
            case CodeLogin:
            case SetMyFavoriteShop:
            case ViewMyFavoriteShop:
            case BookingList:
            case Trophy:
            case Coin:
            case JpChampionship:
            case UDRLessonCoupon:
            case TeeUpList:
            case UdrReservation:
            case UdrPro:
            case FriendsTup:
            case FriendsRank:
            case FriendsLong:
            case FriendsNear:
                queryType = WebUrls.QueryParams.QueryType.IdHiddenOsVer;
                break;
            case MyVideos:
            case AiGolf:
            case MemberModify:
                queryType = WebUrls.QueryParams.QueryType.AccTokenOsVer;
                break;
            case BlackMembership:
                queryType = WebUrls.QueryParams.QueryType.AccTokenNoOsVer;
                break;
            case ClubChamp:
                queryType = WebUrls.QueryParams.QueryType.NoHiddenOsVer;
                break;
            default:
                // keep default
                break;
        }

        // EtcWeb always sends the caller's postParams unchanged, even if null, and skips all query
        // building.
        if (queryType == WebUrls.QueryParams.QueryType.None || pageType == Screen.EtcWeb) {
            // post param
            encodedParams = postParams;
        } else {
            // The query comes from WebUrls.QueryParams for the chosen type; the branches below
            // append extra fields to it.
            encodedParams = WebUrls.QueryParams.buildQuery(queryType);

            // Example: a MyVideos page uses the AccTokenOsVer query and adds "&swing=1" only if
            // the swing option is on and SwingAnalysisActivity reports support.
            if ((pageType == Screen.VideoGenic) || (pageType == Screen.MyVideos)) {
                if ((EtcOptions.getInstance().isUseSwingAnalysis())) {
                    if (SwingAnalysisActivity.Companion.isSupported()) {
                        // If the device lacks support, the stored option is switched off instead,
                        // so later loads skip this check.
                        encodedParams += "&swing=1";
                    } else {
                        // disable swing
                        EtcOptions.getInstance().setUseSwingAnalysis(false);
                    }
                }
            } else if (pageType == Screen.ServiceInquire) {
                // ServiceInquire adds the URL-encoded OS, device and app version string from
                // encodedDeviceInfo.
                encodedParams += "&mobile_info=" + encodedDeviceInfo();
            } else if (pageType == Screen.MemberFindIdPwd) {
                encodedParams += "&support_associate=Y";
            } else if (pageType == Screen.SetMyFavoriteShop) {
                // This extra parameter is added only while analytics is enabled in AppConfig.
                if (AppConfig.INSTANCE.getAnalyticsEnabled()) {
                    encodedParams += "&tshs=20220621";
                }
            }
        }

        return encodedParams;
    }

    public AppConstants.Screen getPageType() {
        return this.pageType;
    }

    /**
     * Returns the address that load fetches; most types map to a string resource joined with the
     * SSL or non-SSL host.
     */
    protected String getUrl() {
        // etc__empty marks "no resource chosen"; a type not listed below, such as FriendInfoPopup,
        // ends with an empty URL.
        int urlRes = R.string.etc__empty;
        // The SSL choice starts from requiresAuth; SimpleSignUp, JpChampionship, MemberJoin and
        // MemberFindIdPwd force it on even though requiresAuth leaves them false.
        boolean ssl = requiresAuth();

        switch (pageType) {
            case FriendsTup:
                urlRes = R.string.url_page__friends_tup;
                break;
            case FriendsRank:
                urlRes = R.string.url_page__friends_rank;
                break;
            case FriendsLong:
                urlRes = R.string.url_page__friends_long;
                break;
            case FriendsNear:
                urlRes = R.string.url_page__friends_near;
                break;
            case ScoreCard:
                urlRes = R.string.url_page__score_card;
                break;
            case MemberModify:
                urlRes = R.string.url_page__v2__member_modify;
                break;
            case VideoGenic:
                urlRes = R.string.url_page__v2__video_genic;
                break;
            case MyInfo:
                urlRes = R.string.url_page__my_info;
                break;
            case ScreenSetup:
                urlRes = R.string.url_page__screen_setup;
                break;
            case SimpleSignUp:
                urlRes = R.string.url_page__v2__simple_sign_up;
                ssl = true;
                break;
            case ItemList:
                urlRes = R.string.url_page__item_list;
                break;
            case Point:
                urlRes = R.string.url_page__point;
                break;
            case ServiceInquire:
                urlRes = R.string.url_page__service_inquire;
                break;
            case CodeLogin:
                urlRes = R.string.url_page__code_login;
                break;
            case NatureCourse:
                urlRes = R.string.url_page__nature_course;
                break;
            // FailConnection and OpenSourceLicense return the resource string directly, with no
            // host added, and read it from the activity, so they need attach first.
            case FailConnection: {
                urlRes = R.string.url_page__no_net;
                return activity.getString(urlRes);
            }
            case EtcWeb:
                // EtcWeb returns the caller's URL, converted by toNoSslUrl only when encodeEtcUrl
                // is set.
                return this.encodeEtcUrl ? WebUrls.toNoSslUrl(this.etcUrl) : this.etcUrl;
            case Notice:
                urlRes = R.string.url_page__notice;
                break;
            case SetMyFavoriteShop:
                urlRes = R.string.url_page__set_my_favorite_shop;
                break;
            case ViewMyFavoriteShop:
                urlRes = R.string.url_page__view_my_favorite_shop;
                break;
            case BookingList:
                urlRes = R.string.url_page__booking_list;
                break;
            case ShopList: {
                urlRes = R.string.url_page__shop_list;
                break;
            }
            case Trophy:
                urlRes = R.string.url_page__trophy;
                break;
            case Coin:
                urlRes = R.string.url_page__coin;
                break;
            case MyVideos:
                urlRes = R.string.url_page__v2__my_video;
                break;
            case AiGolf:
                urlRes = R.string.url_page__v2__ai_golf;
                break;
            case JpChampionship:
                urlRes = R.string.url_page__v2__jp_championship;
                ssl = true;
                break;
            case BlackMembership:
                urlRes = R.string.url_page__blackmembership;
                break;
            case ClubChamp:
                urlRes = R.string.url_page__club_champ;
                break;
            case UDRLessonCoupon:
                urlRes = R.string.url_page__udr_lesson_coupon;
                break;
            case TeeUpList:
                urlRes = R.string.url_page__teeup_list_v2;
                break;
            case UdrReservation:
                urlRes = R.string.url_page__udr_reservation;
                break;
            case UdrPro:
                urlRes = R.string.url_page__udr_pro;
                break;
            case MemberJoin:
                urlRes = R.string.url_page__member_join;
                ssl = true;
                break;
            case MemberFindIdPwd:
                urlRes = R.string.url_page__member_find_id_pwd;
                ssl = true;
                break;
            case OpenSourceLicense:
                urlRes = R.string.url_page__open_source_license;
                return activity.getString(urlRes);
            case AgreeContent:
                urlRes = R.string.url_page__agree_content;
                break;
            case PrivacyContent:
                urlRes = R.string.url_page__privacy_content;
                break;
            default:
                break;
        }

        // Example: ScoreCard has requiresAuth true, so its resource is joined with
        // WebUrls.getSslHost(); Notice has it false, so the non-SSL host is used.
        return (urlRes != R.string.etc__empty) ? WebUrls.buildPageUrl(urlRes, ssl, ssl ? WebUrls.getSslHost() : WebUrls.getNoSslHost()).url
                : (pageType == AppConstants.Screen.EtcWeb ? (encodeEtcUrl ? WebUrls.toNoSslUrl(etcUrl) : etcUrl) : "");
    }

    public AppWebViewClient getWebClient() {
        return this.webClient;
    }

    /**
     * whether the page needs ssl by page type
     *
     * @return true if ssl is needed
     */
    public boolean requiresAuth() {
        // The result only feeds getUrl's choice between the SSL and non-SSL host; types not
        // listed, such as Notice or VideoGenic, get false.
        boolean requireAuth = false;

        switch (pageType) {
            case ScoreCard:
            case MyInfo:
            case ScreenSetup:
            case ItemList:
            case Point:
            case ServiceInquire:
            case CodeLogin:
            case SetMyFavoriteShop:
            case ViewMyFavoriteShop:
            case BookingList:
            case Trophy:
            case Coin:
            case MyVideos:
            case AiGolf:
            case MemberModify:
            case JpChampionship:
            case BlackMembership:
            case ClubChamp:
            case UDRLessonCoupon:
            case TeeUpList:
            case UdrReservation:
            case UdrPro:
            case FriendsTup:
            case FriendsRank:
            case FriendsLong:
            case FriendsNear:
            case FriendInfoPopup:
                requireAuth = true;
                break;
            default:
                //keep default
                break;
        }

        return requireAuth;
    }

    /**
     * load webpage with given specs
     *
     * @return always true
     */
    public boolean load() {
        // getUrl runs before buildUrlWithParams, so a FailConnection or OpenSourceLicense page
        // still goes through the post-or-get choice below.
        String urlStr = getUrl();

        // set initial load url
        if (TextUtils.isEmpty(loadSchemeHost) && !WebUrls.isFileUrl(urlStr))
            loadSchemeHost = WebUrls.getOrigin(urlStr);
        // For EtcWeb with null postParams this is null, and TextUtils.isEmpty treats it as empty,
        // so a GET is used.
        String param = buildUrlWithParams();
        if (TextUtils.isEmpty(param)) {
            webView.loadUrl(urlStr);
        } else {
            // Parameters go in the POST body as bytes in the platform default charset, not on the
            // URL.
            webView.postUrl(urlStr, param.getBytes());
        }
        // Post parameters are logged only at debug level, while the URL is logged at info.
        Logger2.infoWithTag(tag, "webview url:" + urlStr);
        Logger2.debugWithTag(tag, "post param:" + param);
        Logger2.debugWithTag(tag, "loadSchemeHost:" + loadSchemeHost);
        return true;
    }

    /**
     * load timeout by pagetype
     *
     * @return timeout value in milli second
     */
    public long getLoadTimeout() {
        // Listed types get 5000 ms more than AppWebViewClient.defaultTimeout; all others use the
        // default unchanged.
        long timeout = AppWebViewClient.defaultTimeout;

        switch (pageType) {
            case FriendsTup:
            case FriendsRank:
            case FriendsLong:
            case FriendsNear:
            case FriendInfoPopup:
            case ScoreCard:
            case VideoGenic:
            case ItemList:
            case NatureCourse:
            case SetMyFavoriteShop:
            case ViewMyFavoriteShop:
            case BookingList:
            case ShopList:
            case Trophy:
            case Coin:
            case MyVideos:
            case AiGolf:
            case BlackMembership:
            case ClubChamp:
            case UDRLessonCoupon:
            case TeeUpList:
            case UdrReservation:
            case UdrPro:
            case MemberJoin:
            case MemberModify:
            case MemberFindIdPwd:
                timeout += 5000;
                break;
            default:
                break;
        }

        return timeout;
    }

    /**
     * 웹으로 Native 메시지를 전달하는 Bridge 를 추가한다.
     */
    public void addJsInterface(WebBridge jsBridge) {
        // JavaScript is enabled first, because the bridge added next is useless to a page that
        // cannot run script.
        webView.getSettings().setJavaScriptEnabled(true);   // < js 추가
        // Page scripts reach the bridge as the global object named "android".
        webView.addJavascriptInterface(jsBridge, "android");
    }

    /**
     * set load timeout value
     */
    public void setLoadTimeout(long timeoutMilli) {
        // check page type        
        if (this.pageType != Screen.EtcWeb) {
            // Only EtcWeb pages accept a custom timeout; other types keep the value set from
            // getLoadTimeout and just log a warning.
            Logger2.warn("invalid load timeout");
            return;
        }
        // check client avail
        if (this.webClient == null) {
            // Before attach, or before setWebClient, there is no client, so the call is ignored.
            Logger2.warn("webclient is null");
            return;
        }
        this.webClient.setTimeout(timeoutMilli);
    }

    /**
     * set webclient which handles load error and page fini
     */
    public void setWebClient(AppWebViewClient client, boolean useDefaultListener) {
        // Replaces any earlier client; the WebView and activity must already be set by attach.
        this.webClient = client;
        this.webClient.setActivity(activity);
        this.webClient.setPageType(pageType);
        // The page-type timeout is applied here, so a later setLoadTimeout call for EtcWeb
        // overrides it.
        this.webClient.setTimeout(getLoadTimeout());
        // Passing false keeps whatever listener the given client already holds.
        if (useDefaultListener)
            this.webClient.setLoadListener(defaultListener);
        // The client is installed on the WebView last, after it has been fully configured.
        this.webView.setWebViewClient(this.webClient);
    }

    /**
     * attach to webview
     */
    public void attach(Activity activity, WebView webView, WebBridge jsBridge) {
        // A second attach is ignored and keeps the first activity and WebView.
        if (this.webView != null) {
            Logger2.debugWithTag(tag, "WebView is already set");
            return;
        }

        // Both fields must be set before initWebView, which reads them through setWebClient and
        // CookieSyncManager.
        this.activity = activity;
        this.webView = webView;
        initWebView(jsBridge);
        // configureSettings must follow initWebView, because it changes the client that
        // initWebView just created.
        configureSettings();
    }

    /**
     * setup fine control by page type
     * ex, url policy
     */
    protected void configureSettings() {
        // Sets per-type WebView and client options on top of what initWebView applied.
        switch (pageType) {
            case FriendsTup:
            case FriendsRank:
            case FriendsLong:
            case FriendsNear:
            case FriendInfoPopup: {
                // allow fix path only
                webClient.setAllowLoad(false);
            }
            break;
            case ScoreCard:
            case VideoGenic:
            case MyInfo:
            case ScreenSetup:
            case ItemList:
            case Point:
            case ServiceInquire:
            case CodeLogin:
            case NatureCourse:
            case FailConnection:
            case EtcWeb:
            case Notice:
            case SetMyFavoriteShop:
            case ViewMyFavoriteShop:
            case BookingList:
            case ShopList:
            case Trophy:
            case Coin:
            case MyVideos:
            case AiGolf:
            case JpChampionship:
            case BlackMembership:
            case ClubChamp:
            case UDRLessonCoupon:
            case TeeUpList:
            case UdrReservation:
            case UdrPro:
                // Most pages set the allow-load flag to false, the same as the Friends group
                // above.
                webClient.setAllowLoad(false);
                break;
            // The three member pages enable DOM storage, zoom, multiple windows and wide-viewport
            // layout, and turn on intent handling in the client.
            case MemberJoin: {
                // zoom in/out
                webView.getSettings().setDomStorageEnabled(true);
                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.getSettings().setLoadsImagesAutomatically(true);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setSupportZoom(true);

                webView.getSettings().setSupportMultipleWindows(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
                // need intent handler
                webClient.setIntentHandling(true);
            }
            break;
            case MemberModify: {
                // zoom in/out
                webView.getSettings().setDomStorageEnabled(true);
                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.getSettings().setLoadsImagesAutomatically(true);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setSupportZoom(true);

                webView.getSettings().setSupportMultipleWindows(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
                // need intent handler
                webClient.setIntentHandling(true);
            }
            break;
            case MemberFindIdPwd: {
                // zoom in/out
                webView.getSettings().setDomStorageEnabled(true);
                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.getSettings().setLoadsImagesAutomatically(true);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setSupportZoom(true);

                webView.getSettings().setSupportMultipleWindows(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
                // need intent handler
                webClient.setIntentHandling(true);
            }
            break;
            case SimpleSignUp: {
                webClient.setAllowLoad(false);
            }
            break;
            // OpenSourceLicense is the only type that sets allow-load to true.
            case OpenSourceLicense:
                webClient.setAllowLoad(true);
                break;
            // Types not listed, such as AgreeContent and PrivacyContent, leave the client's
            // allow-load and intent flags at their existing values.
            default: {
            }
            break;
        }
    }
}
