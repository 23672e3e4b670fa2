/*
 * Exposes methods to a page's JavaScript through @JavascriptInterface, so web content can open sub
 * pages, show dialogs and toasts, read device and login details, and write values back into the
 * user session. JavaScript calls arrive on a WebView background thread, so calls that touch the UI
 * are posted with runOnUiThread, while simple getters answer directly. The activity, webView,
 * pageType and defaultTitle fixed at construction are shared by every handler; pageType gates
 * account-deactivation calls and helps openPage pick the activity for each new sub page. Download
 * and phone-call requests are handed to DownloadRunnable and PhoneCallRunnable.
 */
package kr.co.solrerio.android.solrerio.web;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;
import java.util.Set;

import app.util.AppUtils;
import app.util.DeviceHelper;
import app.common2.AppConstants;
import app.core.BaseApplication;
import app.core.DeviceFeatures;
import app.core.ExecutorTask;
import app.core.Logger2;
import app.core.UiHelper;
import app.base.BaseActivity;
import app.ui.CheckPasswordDialog;
import app.chat.message.AppInfo;
import app.download.AppSettings;

import auth.UserSession;

import kr.co.solrerio.android.solrerio.AppConfig;
import kr.co.solrerio.android.solrerio.MyApplication;
import kr.co.solrerio.android.solrerio.R;
import kr.co.solrerio.android.solrerio.chat.ChatMessageSender;
import kr.co.solrerio.android.solrerio.srau.picker.SwingVideoPickerActivity;
import kr.co.solrerio.android.solrerio.srau.record.VideoRecorderActivity;
import kr.co.solrerio.android.solrerio.ui.ExitAppCompatActivity;
import kr.co.solrerio.android.solrerio.ui.swing_analysis.SwingAnalysisActivity;

import kotlin.jvm.internal.Reflection;

import org.json.JSONException;
import org.json.JSONObject;

public class WebBridge {
    /**
     * Fallback title used when a page request passes an empty title; scorecard also uses it
     * directly.
     */
    protected String defaultTitle;
    /**
     * Screen type of the page that hosts this bridge. It decides whether openPage opens video
     * pages, gates the deactivate calls and is logged by ordinal when they are refused.
     */
    protected AppConstants.Screen pageType;
    /**
     * Host screen. It may be null, which isActivityAlive and runOnUiThread check; many handlers
     * also require it to be a WebViewActivity before acting.
     */
    protected Activity activity;
    /**
     * View that receives script callbacks through loadUrl and is reloaded or measured on request.
     */
    protected WebView webView;

    /**
     * Generic EtcWeb bridge with an empty default title, so a sub page requested with an empty
     * title gets an empty title too.
     */
    public WebBridge(Activity activity, WebView webView) {
        this(AppConstants.Screen.EtcWeb, "", activity, webView);
    }

    public WebBridge(AppConstants.Screen pageType, String defaultTitle, Activity activity, WebView webView) {
        this.pageType = pageType;
        this.defaultTitle = defaultTitle;
        this.activity = activity;
        this.webView = webView;
    }

    private void openPage(String title, String url, String param, boolean isSuffixUrl, boolean forceVideo) {
        if (isSuffixUrl && activity instanceof WebViewActivity) {
            String fullPrefix = ((WebViewActivity)activity).getWebPage().loadSchemeHost;
            if (!TextUtils.isEmpty(fullPrefix)) {
                url = fullPrefix + url;
                isSuffixUrl = false;
                Logger2.debugWithTag("OK_web", "full url: " + url);
            }
        }

        Intent intent;
        // A video page opens when the caller forces it, or when this bridge belongs to a
        // VideoGenic, MyVideos or NatureCourse page; otherwise a plain WebViewActivity opens.
        if (forceVideo
                || pageType == AppConstants.Screen.VideoGenic
                || pageType == AppConstants.Screen.MyVideos
                || pageType == AppConstants.Screen.NatureCourse) {
            intent = new Intent(activity, VideoWebActivity.class);
        } else {
            intent = new Intent(activity, WebViewActivity.class);
        }
        // The child is typed EtcWeb whatever this page's own type is; its origin travels
        // separately in rootWebPageType.
        intent.putExtra("webPageType", AppConstants.Screen.EtcWeb);
        intent.putExtra("title", title);
        intent.putExtra("urlString", url);
        intent.putExtra("isSuffixUrl", isSuffixUrl);
        // The postParam extra is added only when it is non-empty; newWebPage passes "", so only
        // newWebPagePost ever sends one.
        if (!TextUtils.isEmpty(param)) {
            intent.putExtra("postParam", param);
        }

        // pass the parent's load timeout and root page type to the sub page
        if (activity instanceof WebViewActivity) {
            final WebViewActivity webViewActivity = (WebViewActivity)activity;
            intent.putExtra("parentLoadTimeout", webViewActivity.getWebPage().getLoadTimeout());

            AppConstants.Screen rootType = webViewActivity.getRootPageType();
            // A page with no root of its own (null or None) is itself the root, so a sub page
            // opened from it receives this page's type as its root.
            if (rootType == null || rootType == AppConstants.Screen.None) {
                rootType = webViewActivity.getPageType();
            }
            intent.putExtra("rootWebPageType", rootType);
        }

        activity.startActivity(intent);
    }

    /**
     * Returns false when the activity is null or finishing. Callers check it before building
     * dialogs or starting screens on the host, so nothing is shown on a screen that is closing.
     */
    protected boolean isActivityAlive() {
        if (activity == null) {
            Logger2.warn("activity is null");
            return false;
        } else if (activity.isFinishing()) {
            Logger2.warn("activity is finishing");
            return false;
        }

        return true;
    }

    /**
     * Posts work to the activity's UI thread. With a null activity the action is dropped after a
     * warning, so none of the posted handlers run.
     */
    protected void runOnUiThread(Runnable action) {
        if (activity == null) {
            Logger2.warn("activity is null");
        } else {
            activity.runOnUiThread(action);
        }
    }

    //region JS Interface

    @JavascriptInterface
    public void cancelBooking(final long bookingId) {
        // When AppInfo reports friends activation, the cancel goes out as a chat message;
        // otherwise a cancel push is sent from a background ExecutorTask. The toast appears right
        // after dispatch in both cases, not after delivery.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppInfo iv = AppInfo.load();
                if (iv != null && iv.isFriendsActivation()) {
                    ChatMessageSender.Companion.sendBookingCancel(bookingId);
                } else {
                    // The member number is read on the UI thread before the task starts, so the
                    // background send uses the session value at the time of the call.
                    final long userId = UserSession.getInstance().getMbNo();

                    new ExecutorTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            ChatMessageSender.Companion.sendCancelPush(userId, bookingId);
                            return null;
                        }
                    }.executeParallel(new Void[0]);
                }

                Toast.makeText(
                        activity,
                        R.string.booking__msg_cancel_booking,
                        Toast.LENGTH_LONG
                ).show();
            }
        });
    }

    @JavascriptInterface
    public void changeFavoriteShop(String shopImage) {
        // Same as changeShop.
        changeShop(shopImage);
    }

    @JavascriptInterface
    public void changeShop(String shopImage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity != null && activity instanceof WebViewActivity) {
                    final WebViewActivity acParent = ((WebViewActivity) activity);
                    // Only pages under a ClubChamp root reload the previous page in WebManager's
                    // stack; on other pages this call has no effect.
                    if (acParent.getRootPageType() == AppConstants.Screen.ClubChamp) {
                        Logger2.verboseLong("!!! changeShop");

                        WebManager.WebStack.INSTANCE.reloadPreviousWeb(activity);
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public void checkDeactivateAccount() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Accepted only on a bridge created for a MemberModify page whose host is a
                // WebViewActivity; finishDeactivateAccount uses the same two guards.
                if (pageType != AppConstants.Screen.MemberModify) {
                    Logger2.debug("[CDA]invalid webpage type(" + pageType.ordinal() + ")");
                    return;
                }

                if (!(activity instanceof WebViewActivity)) {
                    Logger2.debug("[CDA]invalid activity instance(" + activity.getClass() + ")");
                    return;
                }

                final WebViewActivity acWebView = (WebViewActivity) activity;
                acWebView.confirmDeactivate();
            }
        });
    }

    /**
     * GPS Check
     */
    @JavascriptInterface
    public void checkGps() {
        // The type check runs on the calling thread, so other hosts never post anything.
        if (activity instanceof WebViewActivity) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((WebViewActivity)activity).requestLocationPermission();
                }
            });
        }
    }

    /**
     * 앱 업데이트 확인.
     */
    @JavascriptInterface
    public void doAppUpdate() {
        // Works only when AppConfig's start page equals "playstore", ignoring case. The store is
        // then opened for this app's own package name using the application context rather than
        // the activity.
        if (!AppConfig.INSTANCE.getStartPage().equalsIgnoreCase("playstore"))
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context context = MyApplication.Companion.getAppContext();
                String packageName = context.getPackageName();
                AppUtils.INSTANCE.openAppStore(context, packageName);
            }
        });
    }

    /**
     * 다운로드 연동
     */
    @JavascriptInterface
    public void downloadSwingVideo( final String url ) {
        // The URL is not downloaded here; it is passed as the SwingAnalysisVideoUrl extra to a new
        // SwingAnalysisActivity.
        Logger2.debugWithTag("OK_web", "download url:" + url +"");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent;

                intent = new Intent(activity, SwingAnalysisActivity.class);
                intent.putExtra("SwingAnalysisVideoUrl", url);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * 외부앱 실행
     */
    @JavascriptInterface
    public boolean executeApp(String packageName, boolean checkInstalled) {
        // Runs on the calling thread and returns AppUtils' launch result straight to the page.
        return AppUtils.INSTANCE.launchApp(activity, packageName, true, checkInstalled, true);
    }

    @JavascriptInterface
    public void finishDeactivateAccount() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same guards as checkDeactivateAccount, then tells the host that deactivation is
                // complete.
                if (pageType != AppConstants.Screen.MemberModify) {
                    Logger2.debug("[CDA]invalid webpage type(" + pageType.ordinal() + ")");
                    return;
                }

                if (!(activity instanceof WebViewActivity)) {
                    Logger2.debug("[CDA]invalid activity instance(" + activity.getClass() + ")");
                    return;
                }

                final WebViewActivity acWebView = (WebViewActivity) activity;
                acWebView.onDeactivateComplete();
            }
        });
    }

    /**
     * [Android]Error Handling Update
     */
    @JavascriptInterface
    public String getAppLangCode() {
        // Does two things. It immediately returns the default locale's language in lower case, for
        // example "ko" for a Korean locale. It also posts a UI task that pushes the web client's
        // last error text into the page's updateWebLoadLastError. Because the post is
        // asynchronous, the page gets the language code before that update runs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AppWebViewClient webClient = null;
                    // WebView.getWebViewClient exists from Android 8 (API 26), so the client is
                    // read from the view there. Older versions fall back to the client held by the
                    // WebViewActivity's page, and other hosts get no update.
                    if (DeviceFeatures.instance.isAndroid8OrLater()) {
                        webClient = ((AppWebViewClient)webView.getWebViewClient());
                    } else if (activity instanceof WebViewActivity) {
                        webClient = ((WebViewActivity)activity).getWebPage().getWebClient();
                    }

                    if (webClient != null) {
                        // String.valueOf turns a null error into "null", and JSONObject.quote
                        // makes a quoted, escaped JS literal. For example, He said "x" becomes "He
                        // said \"x\"", so quotes or newlines in the text stay inside the argument.
                        final String jsFunc = String.format("javascript: updateWebLoadLastError(%s)", JSONObject.quote(String.valueOf(webClient.getErrorText())));
                        Logger2.debugWithTag("OK_web", "jsFunc:" + jsFunc);
                        webView.loadUrl(jsFunc);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Locale locale = Locale.getDefault();
        return locale.getLanguage().toLowerCase();
    }

    /**
     * 현재 App Version
     */
    @JavascriptInterface
    public String getAppVersion() {
        return MyApplication.Companion.getInstance().getVerName();
    }

    @JavascriptInterface
    public String getDevivceModel() {
        return DeviceHelper.INSTANCE.getDeviceName();
    }

    /**
     * 현재 로그인 아이디 취득
     */
    @JavascriptInterface
    public String getLoginUserId() {
        return UserSession.getInstance().getUserId();
    }

    // 로그인시 사용자 번호
    @JavascriptInterface
    public long getLoginUserNo() {
        // Returns -1 when the session data is not valid, so the page can tell a logged-out user
        // from a real member number.
        if (UserSession.getInstance().isUserDataValid()) {
            return UserSession.getInstance().getMbNo();
        } else {
            return -1L;
        }
    }

    /**
     * OS(1)/Version 취득
     */
    @JavascriptInterface
    public String getOsCode() {
        return "1"; // android
    }

    @JavascriptInterface
    public String getOsVersion() {
        return "Android v" + Build.VERSION.RELEASE;
    }

    @JavascriptInterface
    public String getWebViewSize() {
        // Returns a JSON text such as {"width":1080,"height":1920} in view pixels, read on the
        // calling thread; both values are 0 before the view has been laid out.
        JSONObject result = new JSONObject();
        try {
            result.put("width", webView.getWidth());
            result.put("height", webView.getHeight());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    @JavascriptInterface
    public void goBack() {
        // Closes the host activity of any type; it does not step back through the WebView's
        // history.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });
    }

    @JavascriptInterface
    public void goToPrev(final int steps) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isActivityAlive()) return;
                {
                    WebManager.WebStack.INSTANCE.setReloadCount(steps - 1);

                    if (activity instanceof WebViewActivity) {
                        activity.finish();
                    }
                }
            }
        });
    }

    /**
     * 특정 APP의 설치여부 체크.
     */
    @JavascriptInterface
    public boolean isInstalledAppPackage(String packageName) {
        return AppUtils.INSTANCE.isAppInstalled(activity, packageName);
    }

    /**
     * 이전 페이지 새로고침
     */
    @JavascriptInterface
    public void needPrevPageReload() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebManager.WebStack.INSTANCE.reloadPreviousWeb(activity);
            }
        });
    }

    @JavascriptInterface
    public void newWebPage(
            final String url, final String title, final boolean forceVideo) {
        Logger2.debugWithTag("OK_web", "next sub webview url: " + url);
        // An empty URL is rejected on the calling thread, before anything is posted.
        if (TextUtils.isEmpty(url)) {
            Logger2.info("next sub webview url is empty");
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isActivityAlive()) return;
                {
                    String newUrl = url;
                    AppConfig config = AppConfig.INSTANCE;
                    // If AppConfig's extra-menu flag is set, its state is reset before the new
                    // page opens.
                    if (config.getExtraMenu()) {
                        config.resetState();
                    }

                    // An empty title falls back to defaultTitle, and relative URLs are flagged so
                    // openPage can join them to the host prefix.
                    String newTitle = TextUtils.isEmpty(title) ? defaultTitle : title;
                    final boolean isSuffixUrl = WebUrls.isRelativeUrl(url);
                    openPage(newTitle, newUrl, "", isSuffixUrl, forceVideo);
                }
            }
        });
    }

    @JavascriptInterface
    public void newWebPagePost(
            final String url, final String postParam, final String title, final boolean forceVideo) {
        Logger2.debugWithTag("OK_web", "next sub webview url with post: " + url);
        Logger2.debugWithTag("OK_web", "next sub webview url postParam: " + postParam);
        if (TextUtils.isEmpty(url)) {
            Logger2.info("next sub webview url is empty");
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isActivityAlive()) return;
                {
                    String newTitle = TextUtils.isEmpty(title) ? defaultTitle : title;
                    final boolean isSuffixUrl = WebUrls.isRelativeUrl(url);
                    openPage(newTitle, url, postParam, isSuffixUrl, forceVideo);
                }
            }
        });
    }

    // 내 동영상 삭제
    @JavascriptInterface
    public void onClickDeleteMySwingVideo(String param) {
        final String videoIdx = param;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger2.debug("videoIdx param(string):" + videoIdx);
                try {
                    // The parameter must parse as a long. Text such as "abc" throws
                    // NumberFormatException, which is caught and shown as the task-cannot-run
                    // toast. A valid id reaches confirmDeleteVideo only on a WebViewActivity.
                    final long videoId = Long.parseLong(videoIdx);
                    if (activity instanceof WebViewActivity) {
                        final WebViewActivity acWebView = (WebViewActivity) activity;
                        acWebView.confirmDeleteVideo(videoId);
                    } else {
                        Logger2.debug("[CDMSV]invalid activity instance(" + activity.getClass() + ")");
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    UiHelper.INSTANCE.showResToast(activity, R.string.etc__msg_task_cannot_run);
                }
            }
        });
    }

    /**
     * 코드 로그인 결과 처리.
     */
    @JavascriptInterface
    public void onCodeLoginFail(final String msg, final int result) {
        Logger2.debugWithTag("OK_web", "onCodeLoginFail:" + msg + ",success:" + result);
        // Other hosts are ignored before anything is posted.
        if (!(activity instanceof WebViewActivity)) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Context context = activity;
                String message = msg;
                if (result == 1) {
                    message = !TextUtils.isEmpty(msg) ? msg : context.getString(R.string.code_login__msg_login_success);
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    activity.finish();
                } else {
                    final String msgLatest = context.getString(R.string.code_login__msg_login_fail_need_update);

                    if (!TextUtils.isEmpty(msg)) {
                        // check availability
                        boolean hasUpdate = AppSettings.getUpdateAvailability() != AppConstants.Availability.None;

                        boolean customMsg = false;
                        if (hasUpdate) {
                            if (result != 1) {
                                message += msgLatest;
                            } else {
                                customMsg = true;
                            }
                        } else {
                            customMsg = true;
                        }

                        if (customMsg) {
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        } else {
                            if (isActivityAlive()) {
                                // update popup
                                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                                alert.setMessage(message);
                                alert.setNegativeButton(R.string.etc__close, null);
                                alert.setPositiveButton(R.string.etc__update,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The update button restarts the app with the
                                                // INSTALL restart type through
                                                // ExitAppCompatActivity.
                                                MyApplication.Companion.getInstance().restartApp(
                                                        BaseApplication.RestartType.INSTALL,
                                                        Reflection.createKotlinClass(ExitAppCompatActivity.class),
                                                        null);
                                            }
                                        });
                                alert.create().show();
                            }
                        }
                    } else {
                        // With no message from the page, the built-in failure text is used; an
                        // available update again appends the need-update text and shows the
                        // dialog, otherwise a toast is shown.
                        message = result != 1
                                ? context.getString(R.string.code_login__msg_login_fail)
                                : context.getString(R.string.code_login__msg_login_success);
                        boolean hasUpdate = AppSettings.getUpdateAvailability() != AppConstants.Availability.None;

                        if (hasUpdate) {
                            message += msgLatest;

                            if (isActivityAlive()) {
                                // update popup
                                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                                alert.setMessage(message);
                                alert.setNegativeButton(R.string.etc__close, null);
                                alert.setPositiveButton(R.string.etc__update,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                MyApplication.Companion.getInstance().restartApp(
                                                        BaseApplication.RestartType.INSTALL,
                                                        Reflection.createKotlinClass(ExitAppCompatActivity.class),
                                                        null);
                                            }
                                        });
                                alert.create().show();
                            }
                        } else {
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
    }

    /**
     * 동영상 선택(다운로드)
     */
    @JavascriptInterface
    public void onDownload(String param) {
        final String url = param;
        Logger2.debugWithTag("OK_web", "download url:" + url);
        // Only VideoWebActivity hosts go on. A null activity passes this check, but runOnUiThread
        // then drops the work.
        if (activity != null && !(activity instanceof VideoWebActivity)) {
            Logger2.warnWithTag("OK_web", "download support ViewdeoWebActivity");
            return;
        }

        // DownloadRunnable chooses between a toast, the mobile-data warning and a plain
        // confirmation.
        runOnUiThread(new DownloadRunnable(this, url));
    }

    /**
     * 재로그인 막기..
     */
    @JavascriptInterface
    public void onLogin() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UserSession us = UserSession.getInstance();
                // A still-valid session means the user is logging in again: the access token is
                // cleared, a restart-needed toast is shown through the application context, and
                // the app restarts with the EXIT restart type.
                if (us.isUserDataValid()) {
                    // login -> logout/login
                    us.setAccessToken(null);

                    Context appContext = MyApplication.Companion.getAppContext();
                    if (appContext != null) {
                        UiHelper.INSTANCE.showResToast(appContext, R.string.etc__msg_need_app_restart);
                    }

                    MyApplication.Companion.getInstance().restartApp(
                            BaseApplication.RestartType.EXIT,
                            Reflection.createKotlinClass(ExitAppCompatActivity.class),
                            null);
                } else {
                    // logout -> login
                    if (activity instanceof WebViewActivity) {
                        // Without a valid session, a WebViewActivity blanks its page and then
                        // redirects to login; other hosts do nothing.
                        webView.loadUrl("about:blank");

                        ((WebViewActivity) activity).redirectToLogin();
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public void onSelectShop() {
        // Other hosts are ignored before anything is posted.
        if (!(activity instanceof WebViewActivity)) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((WebViewActivity)activity).openSelectShop();
            }
        });
    }

    /**
     * 내 동영상 - 새 동영상 올리기
     */
    @JavascriptInterface
    public void onUploadMyVideo() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Below the isAndroid10OrLaterAlt level, the picker activity opens directly. From
                // that level up, a two-item menu offers recording or picking an existing video.
                if (!DeviceFeatures.instance.isAndroid10OrLaterAlt()) {
                    Intent intent = new Intent(activity, SwingVideoPickerActivity.class);
                    activity.startActivity(intent);
                } else {
                    // menuIds fixes both the order of the list and the action: the clicked index
                    // maps back to its string resource, so names and actions stay aligned. For
                    // example, which 1 gives menu_select.
                    final int[] menuIds = {
                            R.string.srau__android_q__menu_record,
                            R.string.srau__android_q__menu_select
                    };

                    String[] names = new String[menuIds.length];
                    for (int i = 0; i < names.length; i++) {
                        names[i] = activity.getString(menuIds[i]);
                    }

                    new AlertDialog.Builder(activity)
                            .setItems(names, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    int id = menuIds[which];

                                    if (id == R.string.srau__android_q__menu_record) {
                                        Intent photoIntent = new Intent(activity, VideoRecorderActivity.class);
                                        activity.startActivity(photoIntent);
                                    } else if (id == R.string.srau__android_q__menu_select) {
                                        String[] perms;
                                        // From Android 13, video access uses READ_MEDIA_VIDEO
                                        // instead of READ_EXTERNAL_STORAGE.
                                        if (DeviceFeatures.instance.isAndroid13OrLaterAlt()) {
                                            perms = new String[] { Manifest.permission.READ_MEDIA_VIDEO };
                                        } else {
                                            perms = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };
                                        }

                                        ((WebViewActivity) activity).checkPermissions(perms, new WebViewActivity.PermissionResultCallback() {
                                            @Override
                                            public void onPermissionResult(boolean granted, Set<?> grantedSet, Set<?> deniedSet) {
                                                if (granted) {
                                                    // On grant, an ACTION_PICK over the MediaStore video
                                                    // collection, limited to video/mp4, is launched
                                                    // through launchRequest with request code 65446.
                                                    Intent intent = new Intent(Intent.ACTION_PICK);
                                                    intent.setDataAndType(
                                                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                                            "video/mp4"
                                                    );

                                                    ((WebViewActivity)activity).launchRequest(
                                                            65446, intent);
                                                }
                                            }
                                        });
                                    }
                                }
                            })
                            .setNegativeButton(R.string.etc__cancel, null)
                            .create()
                            .show();
                }
            }
        });
    }

    @JavascriptInterface
    public void openWebpageInExternalBrowser(final String url) {
        Logger2.debugWithTag("OK_web", "open webview url(external browser): " + url);
        // An empty URL is rejected on the calling thread.
        if (TextUtils.isEmpty(url)) {
            Logger2.info("url is empty");
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isActivityAlive()) return;
                try {
                    Uri webPage = Uri.parse(url);

                    Intent intent = new Intent(Intent.ACTION_VIEW, webPage);
                    // The view intent starts only if some app resolves it; otherwise nothing
                    // happens, and parse or start errors are only printed.
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** 전화 연결 */
    @JavascriptInterface
    public void phoneCall(String phoneNumber) {
        // PhoneCallRunnable requests CALL_PHONE first; the number is dialed only after the
        // permission is granted.
        runOnUiThread(new PhoneCallRunnable(this, phoneNumber));
    }

    @JavascriptInterface
    public void reload() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reloading goes through the host's reloadPage and happens only on a
                // WebViewActivity; reloadWebView instead reloads the view directly for any host.
                if (activity instanceof WebViewActivity) {
                    ((WebViewActivity) activity).reloadPage();
                }
            }
        });
    }

    @JavascriptInterface
    public void reloadWebView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger2.debugWithTag("OK_web", "JavascriptInterface:reloadWebView");
                webView.reload();
            }
        });
    }

    /**
     * 스코어카드 보기
     */
    @JavascriptInterface
    public void scorecard(String url) {
        // Opens the URL as an ordinary sub page with the default title and no forced video; an
        // empty URL is rejected as in newWebPage.
        newWebPage(url, defaultTitle, false);
    }

    /**
     * 웹에서 전달한 사용자 데이터 반영
     */
    @JavascriptInterface
    public void sendDataToApp(final String key, final String data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger2.debug("recvData : key(" + key + "), data(" + data + ")");
                if (activity == null) return;

                if (!(activity instanceof WebViewActivity)) {
                    return;
                }

                final UserSession userSession = UserSession.getInstance();

                final WebViewActivity acWebView = (WebViewActivity) activity;

                // A key counts only on its matching page type: user_total_point on Point pages,
                // user_coin on Coin pages, and updated_nickname or shop_udr_manager_type on
                // MemberModify pages. Other combinations are ignored.
                if (acWebView.getWebPage().getPageType() == AppConstants.Screen.Point && key.equals("user_total_point")) {
                    try {
                        // Number values go through Integer.parseInt; text such as "12a" throws,
                        // the error is printed, and the session keeps its old value.
                        userSession.setPoint(Integer.parseInt(data));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (acWebView.getWebPage().getPageType() == AppConstants.Screen.Coin && key.equals("user_coin")) {
                    try {
                        userSession.setCoin(Integer.parseInt(data));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (acWebView.getWebPage().getPageType() == AppConstants.Screen.MemberModify) {
                    if (key.equals("updated_nickname")) {
                        // An empty nickname is ignored, so the stored nickname is never blanked
                        // from the page.
                        if (!TextUtils.isEmpty(data)) {
                            userSession.setNickname(data);
                        }
                    } else if (key.equals("shop_udr_manager_type")) {
                        try {
                            userSession.setUdrLessonReservation(Integer.parseInt(data));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public void sendMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The page's text is shown as is, as a long toast.
                Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    @JavascriptInterface
    public void showAlert(final String title, final String message, final String callback) {
        // An empty message is rejected before anything is posted; an empty title just leaves the
        // dialog untitled.
        if (TextUtils.isEmpty(message)) {
            Logger2.debug("message empty");
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                if (!TextUtils.isEmpty(title))
                    alert.setTitle(title);
                alert.setMessage(message);
                alert.setPositiveButton(R.string.etc__ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK calls the named page function with no arguments, for example
                                // callback "onOk" loads "javascript:onOk()". An empty callback
                                // only closes the dialog, and Cancel always just closes it.
                                if (TextUtils.isEmpty(callback)) {
                                    Logger2.debug("callback empty");
                                    return;
                                }
                                webView.loadUrl("javascript:" + callback + "()");
                            }
                        }
                );
                alert.setNegativeButton(R.string.etc__cancel, null);

                alert.create().show();
            }
        });
    }

    // 비밀번호 확인 다이얼로그
    @JavascriptInterface
    public void showPwdDialog() {
        // Only a WebViewActivity can show the password dialog; other hosts are ignored before
        // posting.
        if (!(activity instanceof WebViewActivity)) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final WebViewActivity acWebView = (WebViewActivity) activity;
                CheckPasswordDialog.Companion.show2(acWebView,
                        new CheckPasswordDialog.OnPasswordListener() {
                            @Override
                            public void onPasswordEntered(String password) {
                                // pass the password as an escaped JS string literal
                                final String jsFunc = String.format("javascript: checkPwd(%s)", JSONObject.quote(password));
                                // Only the function name is logged, never the password.
                                Logger2.debugWithTag("OK_web", "jsFunc: checkPwd");
                                webView.loadUrl(jsFunc);
                            }
                        }
                );
            }
        });
    }

    //endregion
}
