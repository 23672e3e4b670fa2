/*
 * Builds the URLs the app loads. Host strings come from string resources and are cached on first
 * use. buildPageUrl chooses a host and an external flag for each page resource, then joins host
 * and path; some debug settings swap the host for particular pages. QueryParams assembles query
 * strings from the user session, a key decoded from an asset, and the OS and app version, all
 * under one class lock. The remaining helpers parse a URL with Uri to test its scheme, whether it
 * is relative or a video, or to get its origin.
 */
package kr.co.solrerio.android.solrerio.web;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.text.TextUtils;

import java.io.InputStream;

import app.common2.KeyDecoder;
import app.core.Logger2;
import app.util.FileUtils;
import app.util2.TaskUtil;
import auth.UserSession;
import kr.co.solrerio.android.solrerio.AppConfig;
import kr.co.solrerio.android.solrerio.MyApplication;
import kr.co.solrerio.android.solrerio.R;

public abstract class WebUrls {
  private static String noSslHost;
  private static String sslHost;

  /**
   * Read from resources on the first call and reused after that.
   */
  public static String getSslHost() {
    if(sslHost == null)
      sslHost = MyApplication.Companion.getAppContext().getString(R.string.url__host_main_ssl);
    return sslHost;
  }

  public static String getNoSslHost() {
    if(noSslHost == null)
      noSslHost = MyApplication.Companion.getAppContext().getString(R.string.url__host_main_no_ssl);
    return noSslHost;
  }

  public static String toSslUrl(String path) {
    return getSslHost() + path;
  }

  public static String toNoSslUrl(String path) {
    return getNoSslHost() + path;
  }

  /**
   * Result of buildPageUrl: the full URL and whether the page is marked external.
   */
  public static class UrlResult {
    public String url = null;
    public boolean external = false;
  }

  /**
   * Starts with external false, no base URL, and the host chosen by resource.
   */
  public static UrlResult getPageUrl(int resId) {
    return buildPageUrl(resId, false, "");
  }

  /**
   * Reads the page path from resId, then a switch sets the host resource and may force external on
   * or off. A caller's baseUrl is kept unless a case overwrites it. If baseUrl is still null or
   * empty, the chosen host string is used. The base is dropped when the parsed page has the host
   * "file".
   */
  public static UrlResult buildPageUrl(int resId, boolean external, String baseUrl) {
    final Context context = MyApplication.Companion.getAppContext();
    UrlResult result = new UrlResult();
    result.external = external;

    String page = context.getString(resId);
    int prefTypeHost = R.string.url__host_main_ssl;
    final AppConfig config = AppConfig.INSTANCE;

    if(config.getDebugging() && config.isInitialized() && !TextUtils.isEmpty("")) {
      Logger2.error("!!! test : " + "");
      page = "";
    }

    // Resources not listed use the non-SSL main host. The SSL host set above stays only for cases
    // that do not change it.
    switch(resId) {
      case R.string.url_page__friends_info_popup:
      case R.string.url_page__point_purchase:
      case R.string.url_page__blackmembership_purchase:
        result.external = true;
        break;
      case R.string.url_page__code_login:
      case R.string.url_svc__v2__udrk_qr_auth_request:
      case R.string.url_svc__qrcode_login_new:
        result.external = true;
        // In debug mode with GPS enabled, a non-empty default label from TaskUtil becomes the base
        // URL and the page counts as internal.
        if(config.getDebugging() && config.getGpsEnabled() && TaskUtil.INSTANCE.getDefaultLabel().length() > 0) {
          baseUrl = TaskUtil.INSTANCE.getDefaultLabel();
          result.external = false;
          prefTypeHost = R.string.url__host_main_no_ssl;
        }
        break;
      case R.string.url_page__booking_list:
      case R.string.url_page__friends_tup:
      case R.string.url_svc__booking__avaiable:
      case R.string.url_svc__booking__accept:
        result.external = true;
        // In debug mode, a non-empty debug parameter replaces the base URL and the page counts as
        // internal.
        if(config.getDebugParam().length() > 0 && config.getDebugging()) {
          baseUrl = config.getDebugParam();
          result.external = false;
          prefTypeHost = R.string.url__host_main_no_ssl;
        }
        break;
      case R.string.url_page__no_net:
      case R.string.url_page__open_source_license:
        prefTypeHost = R.string.etc__empty;
        result.external = false;
        break;

      case R.string.url_page__udr_reservation:
      case R.string.url_page__udr_lesson_coupon:
        // With crash reporting and debugging both on, the base URL comes from TaskUtil's default
        // description.
        if(config.getCrashEnabled() && config.getDebugging()) {
          baseUrl = TaskUtil.INSTANCE.getDefaultDescription();
          result.external = false;
        }
        prefTypeHost = R.string.url__host_main_no_ssl;
        break;
      case R.string.url_svc__push_logout:
      case R.string.url_svc__kakao_v2_push_delete:
      case R.string.url_svc__kakao_v2_push_register:
      case R.string.url_svc__kakao_v2_push_inquiry:
      case R.string.url_svc__kakao_v2_push_send:
        prefTypeHost = R.string.url__server_chat;
        // Push endpoints use the host saved in preferences under ConnectionInfo.PushHost. When
        // nothing is stored, the empty default falls back to the chat server resource.
        baseUrl = context.getSharedPreferences("PrefEtcData", Context.MODE_PRIVATE).getString("ConnectionInfo.PushHost", "");
        break;
      case R.string.url_svc__homepage_install:
        prefTypeHost = R.string.url__server_sub;
        result.external = false;
        break;
      case R.string.url_svc__search_shop_list:
        result.external = true;
        break;

      case R.string.url_svc__v2__register_my_video:
      case R.string.url_svc__chat__send_autotext_and_emoticon:
      case R.string.url_svc__friends__new_friends_v2:
      case R.string.url_svc__friends__new_recommend_friends_v2:
      case R.string.url_svc__friends__add_frirend_relationship_v2:
      case R.string.url_svc__friends__search_member_v2:
      case R.string.url_svc__v2__login_new:
      case R.string.url_svc__v2__token_login_v3:
        result.external = true;
        break;
      default:
        prefTypeHost = R.string.url__host_main_no_ssl;
        break;
    }

    // An empty base URL, whether passed in or left by a case, falls back to the host resource
    // chosen above.
    if(baseUrl == null || baseUrl.equals(""))
      baseUrl = context.getString(prefTypeHost);

    try {
      final Uri localUri = Uri.parse(page);
      if(localUri != null) {
        final String host = localUri.getHost();
        if (!TextUtils.isEmpty(host) && host.equalsIgnoreCase("file"))
          baseUrl = "";
      }
    }catch (Exception e){
      e.printStackTrace();
    }

    // The base is prepended with no separator, so either the host string or the page path must
    // supply the slash.
    result.url = baseUrl + page;

    Logger2.debugWithTag(AppWebViewClient.TAG, "url:" + result.url);
    return result;
  }

  /**
   * Query-string builders. Their key names are built from byte arrays with the platform default
   * charset.
   */
  public abstract static class QueryParams {
    public static final String idKey = new String(new byte[]{109, 98, 95, 105, 100});
    public static final String hiddenIdKey = new String(new byte[]{109, 98, 95, 104, 105, 100, 100, 101, 110});
    public static final String osKey = new String(new byte[]{109, 98, 95, 111, 115});
    public static final String appVerKey = new String(new byte[]{97, 112, 112, 95, 118, 101, 114, 95, 99, 111, 100, 101});
    public static final String accessTokenKey = new String(new byte[]{97, 99, 99, 101, 115, 115, 95, 116, 111, 107, 101, 110});
    public static final String memberNoKey = new String(new byte[]{109, 98, 95, 110, 111});

    /**
     * Joins key=value pairs with "&" for the given type; None gives an empty string. The whole
     * build runs under the QueryParams class lock, so the lazy caches below are filled by one
     * thread at a time.
     */
    public static String buildQuery(QueryType type) {
      String rs = "";
      synchronized (QueryParams.class) {
        switch (type) {
          default:
          case None: break;
          case OsVer:
            rs = getOsVersionParam();
            break;
          case IdOnly:
            rs = idKey + "=" + UserSession.getInstance().getUserId();
            break;
          case IdOs:
            rs = idKey + "=" + UserSession.getInstance().getUserId() + "&" +
                    osKey + "=1";
            break;
          case IdOsVer:
            rs = idKey + "=" + UserSession.getInstance().getUserId() + "&" +
                    getOsVersionParam();
            break;
          case IdHiddenOs:
            rs =
                    idKey + "=" + UserSession.getInstance().getUserId() + "&" +
                    hiddenIdKey + "=" + readFormatData() + "&" +
                    osKey + "=1";
            break;
          case IdHiddenOsVer:
            rs = idKey + "=" + UserSession.getInstance().getUserId() + "&" +
                    hiddenIdKey + "=" + readFormatData() + "&" +
                    getOsVersionParam();
            break;

          case AccTokenOsVer:
            rs = accessTokenKey + "=" + UserSession.getInstance().getAccessToken() + "&" +
                    getOsVersionParam();
            break;
          case AccTokenNoOsVer:
            rs = accessTokenKey + "=" + UserSession.getInstance().getAccessToken() + "&" +
                    memberNoKey + "=" + UserSession.getInstance().getMbNo() + "&" +
                    getOsVersionParam();
            break;
          case NoHiddenOsVer:
            rs = memberNoKey + "=" + UserSession.getInstance().getMbNo() + "&" +
                    hiddenIdKey + "=" + readFormatData() + "&" +
                    getOsVersionParam();
            break;
        }
        return rs;
      }
    }

    public enum QueryType {
      None,
      OsVer,
      IdOnly,
      IdOs,
      IdOsVer,
      IdHiddenOs,
      IdHiddenOsVer,
      AccTokenOsVer,
      AccTokenNoOsVer,
      NoHiddenOsVer
    }

    /**
     * Stays empty until the asset decodes successfully. An empty value, including after a failure,
     * makes the next call read the asset again.
     */
    private static volatile String cachedFormatData = "";
    private static String cachedOsVersionParam;

    /**
     * Opens format.dat from assets and keeps the key returned by KeyDecoder. On any exception it
     * returns the current cached value, which is empty.
     */
    private static String readFormatData() {
      if (TextUtils.isEmpty(cachedFormatData)) {
        try {
          final AssetManager assetManager = MyApplication.Companion.getAppContext().getAssets();
          final InputStream inputstream = assetManager.open("format.dat");
          final KeyDecoder.KeyPair keyInfo = KeyDecoder.decryptKeys(inputstream);

          cachedFormatData = keyInfo.getKey();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      return cachedFormatData;
    }

    /**
     * Built once per process: the os key set to 1, then the app version key set to the version
     * code.
     */
    private static String getOsVersionParam() {
      if(cachedOsVersionParam == null) {
        cachedOsVersionParam = osKey + "=1&" +
                appVerKey + "=" + MyApplication.Companion.getInstance().getVersionCode();
      }
      return cachedOsVersionParam;
    }
  }

  /**
   * True only when the URL parses with a file scheme, in any letter case. Empty input gives false.
   */
  public static Boolean isFileUrl(String urlStr) {
    if (TextUtils.isEmpty(urlStr))
      return false;

    boolean isEqualFileScheme = false;
    try {
      final Uri pUri = Uri.parse(urlStr);
      final String scheme = pUri.getScheme();
      if (!TextUtils.isEmpty(scheme) && scheme.equalsIgnoreCase("file")) {
        isEqualFileScheme = true;
      }
    }catch (Exception e){
      e.printStackTrace();
    }
    return isEqualFileScheme;
  }

  /**
   * Relative means no scheme and no host, but a path. For example, html/page.html is relative,
   * while //host/x has a host and is not.
   */
  public static Boolean isRelativeUrl(String urlStr) {
    if (TextUtils.isEmpty(urlStr))
      return false;

    boolean isRelative = false;
    try {
      final Uri pUri = Uri.parse(urlStr);
      final String scheme = pUri.getScheme();
      final String host = pUri.getHost();
      final String path = pUri.getPath();
      if(TextUtils.isEmpty(scheme) && TextUtils.isEmpty(host) && !TextUtils.isEmpty(path)) {
        isRelative = true;
      }
    }catch (Exception e){
      e.printStackTrace();
    }
    return isRelative;
  }

  /**
   * The extension is taken from the last path segment, so a query string is not part of it. Only
   * mp4 and wmv, in any case, count; handleError uses this to ignore failed video loads.
   */
  public static boolean isVideoUrl(String urlString) {
    if(TextUtils.isEmpty(urlString))
      return false;
    boolean isVideoUrl = false;

    try {
      final Uri parsed = Uri.parse(urlString);
      final String filename = parsed.getLastPathSegment();
      final FileUtils fileUtils = FileUtils.INSTANCE;
      final String ext = fileUtils.getFileExtension(filename);
      if (!TextUtils.isEmpty(filename)) {
        isVideoUrl = ext.equalsIgnoreCase("mp4") || ext.equalsIgnoreCase("wmv");
      }
    }catch (Exception e){
      e.printStackTrace();
    }
    return isVideoUrl;
  }

  public static String getOrigin(String urlString) {
    if(TextUtils.isEmpty(urlString))
      return "";
    String origin = "";
    try {
      final Uri parsed = Uri.parse(urlString);
      final String schema = parsed.getScheme();
      final String host = parsed.getHost();
      final int port = parsed.getPort();
      if (!TextUtils.isEmpty(schema) && !TextUtils.isEmpty(host)) {
        origin = schema + "://" + host;
        if(port > 0) {
          origin = origin + ":" + port;
        }
      }
    }catch (Exception e){
      e.printStackTrace();
    }
    return origin;
  }
}
