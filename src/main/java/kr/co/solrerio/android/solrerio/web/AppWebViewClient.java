/*
 * Drives a WebView's page lifecycle. onPageStarted resets the load state and arms a one-shot
 * timeout on a Handler; the error callbacks either mark the load as failed or swap in a bundled
 * offline page; onPageFinished cancels the timer, settles the final result and reports it to the
 * listeners. A static timeout history is shared by every instance: after repeatLimit timeouts
 * within repeatWindow, later loads use maxTimeout for blockDuration. Link clicks pass through
 * shouldOverrideUrlLoading, which either hands intent and store links to other apps or returns
 * allowLoad. The activity is held weakly and must be set with setActivity, or the dialogs, intents
 * and offline page are skipped.
 */
package kr.co.solrerio.android.solrerio.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import app.common2.AppConstants;
import app.common2.AppConstants.Screen;
import app.core.DeviceFeatures;
import app.core.Logger2;
import kr.co.solrerio.android.solrerio.AppConfig;
import kr.co.solrerio.android.solrerio.R;

public class AppWebViewClient extends WebViewClient {
    /**
     * Default load timeout of 20 s. Each instance copies it into its own timeout field when it is
     * constructed.
     */
    public static long defaultTimeout = 20 * 1000;
    /**
     * Timeouts older than this many milliseconds (2 minutes) are pruned from timeoutHistory before
     * they are counted.
     */
    public static int repeatWindow = 120 * 1000;
    /**
     * A block starts when this many timeouts fall within repeatWindow, for example the third
     * timeout in two minutes.
     */
    public static int repeatLimit = 3;
    /**
     * Length of a block (5 minutes). While a block lasts, every load uses maxTimeout instead of
     * timeout.
     */
    public static int blockDuration = 300 * 1000;
    public static int maxTimeout = 30 * 1000;
    public static String TAG = "WebClient";

    /**
     * Times in milliseconds of recent timeouts, stored as boxed Long values. The list is static,
     * so timeouts from every client instance count together.
     */
    private static List timeoutHistory = new ArrayList();
    /**
     * End time of the current block in wall-clock milliseconds. 0 means no block, and new timeouts
     * are recorded only while it is 0.
     */
    private static long blockedUntil = 0;

    /**
     * Only OpenSourceLicense changes behaviour: links on that page open in an external viewer.
     */
    private Screen pageType = Screen.None;
    private WeakReference activityRef = null;
    /**
     * Returned from shouldOverrideUrlLoading for ordinary URLs. Returning true keeps the WebView
     * from loading the URL itself.
     */
    protected boolean allowLoad = false;
    /**
     * One of the LoadResultListener.LOAD_RESULT_* values. It is reset to NONE on every page start
     * and settled in onPageFinished.
     */
    protected int loadState = LoadResultListener.LOAD_RESULT_NONE;
    /**
     * True between onPageStarted and onPageFinished. The timeout task acts only while this is set.
     */
    private boolean loading = false;

    /**
     * 0 disables the timer in onPageStarted; setTimeout clamps negative values to 0.
     */
    long timeout = defaultTimeout;  // milliseconds
    /**
     * The pending timeout's handler and task are always cleared together on page start and page
     * finish, so a task left from an earlier load cannot fire for a later one.
     */
    private Handler timeoutHandler = null;
    private Runnable timeoutTask = null;
    protected LoadResultListener loadListener;
    protected PageFinishedListener pageFinishedListener;


    /**
     * Last main-frame error, passed to onLoadResult and used by getErrorText. It is cleared on
     * page start unless the offline page itself is loading.
     */
    int errorCode = 0;
    String errorDescription = "";
    private long loadStartTime = 0;
    protected PageUrlListener urlListener;

    /**
     * for handling intent
     */
    private boolean intentHandling = false;


    @Override
    public void onFormResubmission(final WebView view, final Message dontResend, Message resend) {
        // Resends the form data without asking the user, so reloading a POST page goes through.
        resend.sendToTarget();
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }


    private boolean handleUrl(final WebView view, final String url) {
        final Activity pActivity = getActivity();
        if (pActivity == null) {
            Logger2.warnWithTag(TAG, "activity is null");
            return false;
        }
        if (view == null || url == null) {
            Logger2.debugWithTag(TAG, "view or url is null");
            return false;
        }

        Logger2.debugWithTag(TAG, "url : " + url);

        Intent mIntent = null;

        // Store detail links are https but are not treated as web URLs, so they open the store app
        // instead of loading the page.
        final boolean isPlayStoreUrl = url.startsWith("https://play.google.com/store/apps/details?id=");
        final boolean isWebUrl = (url.startsWith("http://") ||
                url.startsWith("https://") ||
                url.startsWith("javascript:"));
        if (!isPlayStoreUrl && isWebUrl) {
            view.loadUrl(url);
            return false;
        }

        boolean isIntentSent = true;

        if(url.startsWith("intent://")) {
            // intent handling
            try {
                Logger2.debugWithTag(TAG, "intent url : " + url);
                mIntent = android.content.Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

                // The parsed intent is marked browsable and has its explicit component, selector
                // and URI-grant flags removed. This means it can only reach activities that accept
                // browsable implicit intents.
                if (mIntent != null) {
                    mIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    mIntent.setComponent(null);
                    mIntent.setSelector(null);
                    mIntent.setFlags(mIntent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                    pActivity.startActivity(mIntent);
                }
            } catch (URISyntaxException ex) {
                // A malformed intent URL leaves isIntentSent true, so the method returns true and
                // nothing opens.
                Logger2.errorWithTag(TAG, "URI syntax error : " + url + ":" + ex.getMessage());
            } catch (ActivityNotFoundException e) {
                // No installed app handles the intent, so control falls through to the store
                // lookup using the intent's package.
                isIntentSent = false;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            isIntentSent = false;
        }

        if (!isIntentSent) {
            final String AppPackageName;
            if (isPlayStoreUrl) {
                final Uri localUri = Uri.parse(url);
                AppPackageName = localUri.getQueryParameter("id");
            } else if (url.startsWith("market://details?id=")) {
                final Uri localUri = Uri.parse(url);
                AppPackageName = localUri.getQueryParameter("id");
            } else if(mIntent != null)
                AppPackageName = mIntent.getPackage();
            else
                AppPackageName = "";
            if (!TextUtils.isEmpty(AppPackageName)) {
                try {
                    pActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AppPackageName)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
            // No package id was found, so the superclass decides.
            return super.shouldOverrideUrlLoading(view, url);
        }

        return true;
    }


    /**
     * Loads the bundled offline page in place of the failed one, but only when the host is a
     * WebViewActivity showing one of the three member pages listed below. It returns true when it
     * did this, so handleError skips the failure path.
     */
    private boolean showOfflinePage(int errorCode, WebView view) {
        if (view == null)
            return false;
        final Activity pActivity = getActivity();
        if (pActivity == null)
            return false;
        if (!(pActivity instanceof WebViewActivity))
            return false;

        final WebViewActivity webViewActivity = (WebViewActivity) pActivity;
        final AppConstants.Screen pageId = webViewActivity.getWebPage().getPageType();
        final Screen[] targets = {
                AppConstants.Screen.MemberJoin,
                AppConstants.Screen.MemberModify,
                AppConstants.Screen.MemberFindIdPwd
        };

        boolean target = false;
        for(int i = 0; i < targets.length; i++) {
            if(pageId == targets[i]) {
                target = true;
                break;
            }
        }

        if(!target)
            return false;

        // onPageStarted keeps the recorded error while this page loads, and onPageFinished clears
        // it once the page is shown.
        view.loadUrl("file:///android_asset/html/no_net/load_error.html");
        return true;
    }


    /**
     * Shared by both onReceivedError overloads. It records the error, ignores failures of mp4 and
     * wmv URLs, and lets showOfflinePage take over for member pages. Otherwise it marks the load
     * as failed.
     */
    private void handleError(WebView view, int errorCode, String description, String failingUrl) {

        Logger2.verboseWithTag(TAG, "error code: " + String.valueOf(errorCode));
        Logger2.verboseWithTag(TAG, "error URL: " + failingUrl);
        Logger2.verboseWithTag(TAG, "description: " + description);
        this.errorCode = errorCode;
        this.errorDescription = description;

        if (WebUrls.isVideoUrl(failingUrl)) {
            Logger2.infoWithTag(TAG, "skip error for video(mp4, wmv, ...) : " + "{error:" + getErrorText() + "}");
            return;
        }

        boolean treated = showOfflinePage(errorCode, view);
        if (treated)
            return;

        // onPageFinished sees FAIL, stops the view and calls onLoadResult with the recorded
        // errorCode.
        loadState = LoadResultListener.LOAD_RESULT_FAIL;

        // When network logging is on, the error is forwarded as a string such as "error code:-2,
        // description:" followed by the description text. The description part is left out when
        // the description is null.
        if (AppConfig.INSTANCE.getNetLog()) {
            if (urlListener != null) {
                StringBuilder message = new StringBuilder();
                message.append("error code:");
                message.append(errorCode);
                if (description != null) {
                    message.append(", description:");
                    message.append(description);
                }
                urlListener.onError(message.toString());
            }
        }
    }


    /**
     * Readable name of a load state for logs. Any value outside the four constants gives Unknown.
     */
    protected static String loadResultName(int loadState) {
        switch (loadState) {
            case LoadResultListener.LOAD_RESULT_FAIL:
                return "LOAD_RESULT_FAIL";
            case LoadResultListener.LOAD_RESULT_NONE:
                return "LOAD_RESULT_NONE";
            case LoadResultListener.LOAD_RESULT_SUCCESS:
                return "LOAD_RESULT_SUCCESS";
            case LoadResultListener.LOAD_RESULT_TIMEOUT:
                return "LOAD_RESULT_TIMEOUT";
            default:
                return "Unknown";
        }
    }


    /**
     * Ends a load: logs its duration, writes cookies to storage, cancels the pending timeout and
     * turns the load state into the final result. NONE means neither an error nor a timeout was
     * recorded, so it becomes SUCCESS. FAIL and TIMEOUT stop the view and go to loadListener.
     * pageFinishedListener is called in every case.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        final double elapseSecond = ((double) (System.currentTimeMillis() - loadStartTime) / 1000);
        Logger2.debugWithTag(TAG, "load time : " + elapseSecond + " sec");

        // Uses CookieManager.flush when DeviceFeatures reports compat support, and the older
        // CookieSyncManager.sync otherwise.
        if (DeviceFeatures.instance.hasCompatSupport()) {
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }

        // Clearing this first means a timeout task that is already queued finds loading false and
        // does nothing.
        loading = false;
        if (timeoutHandler != null && timeoutTask != null) {
            timeoutHandler.removeCallbacks(timeoutTask);
        }

        timeoutTask = null;
        timeoutHandler = null;

        switch (loadState) {
            case LoadResultListener.LOAD_RESULT_NONE:
                loadState = LoadResultListener.LOAD_RESULT_SUCCESS;
                break;

            case LoadResultListener.LOAD_RESULT_FAIL:
            case LoadResultListener.LOAD_RESULT_TIMEOUT:

                view.stopLoading();
                if (loadListener != null)
                    loadListener.onLoadResult(view, url, errorCode, loadState);

                // Timeouts are recorded only outside a block. Entries older than repeatWindow are
                // dropped, the current time is added, and reaching repeatLimit sets blockedUntil
                // and clears the history. For example, timeouts at 0 s, 50 s and 100 s give a
                // count of 3 and a block until 400 s.
                if (loadState == LoadResultListener.LOAD_RESULT_TIMEOUT && blockedUntil == 0) {
                    long time = System.currentTimeMillis();
                    int i = 0;
                    // Removing an entry does not advance i, so the entry that shifts into slot i
                    // is checked next.
                    while (timeoutHistory.size() > i) {
                        if (time - ((Long) timeoutHistory.get(i)).longValue() > repeatWindow) {
                            timeoutHistory.remove(i);
                        } else {
                            i++;
                        }
                    }
                    timeoutHistory.add(time);
                    Logger2.debugWithTag(TAG, "repeat timeout count:" + timeoutHistory.size());
                    if (timeoutHistory.size() < repeatLimit)
                        break;
                    blockedUntil = time + blockDuration;
                    timeoutHistory.clear();
                    break;
                }
                break;
        }

        Logger2.debugWithTag(TAG, "onPageFinished(" + loadResultName(loadState) + ") : " + url);
        if (pageFinishedListener != null) {
            pageFinishedListener.onFinished(view, url);
        }

        // Once the offline page has finished showing, the error it displayed is cleared.
        if (url.startsWith("file:///") && url.contains("load_error.html")) {
            errorCode = 0;
            errorDescription = "";
        }

        // Reaching this exact close URL of an external identity check finishes the host activity.
        final String nice = "https://nice.checkplus.co.kr/Common/close.cb";
        if(url.equals(nice)) {
            Activity activity = getActivity();
            if(activity != null) {
                activity.finish();
            }
        }
    }


    /**
     * Resets per-load state and arms a one-shot timeout for the new page, cancelling any timer
     * left from the previous load. No timer is armed when timeout is 0 or when loadListener asks
     * to ignore timeouts for this URL.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favIcon) {
        super.onPageStarted(view, url, favIcon);

        Logger2.debugWithTag(TAG, "onPageStarted:" + url);
        if (urlListener != null) {
            urlListener.onStarted(url);
        }

        loadStartTime = System.currentTimeMillis();
        loading = true;
        loadState = LoadResultListener.LOAD_RESULT_NONE;
        if (timeoutHandler != null && timeoutTask != null) {
            timeoutHandler.removeCallbacks(timeoutTask);
        }
        timeoutHandler = null;
        timeoutTask = null;

        // The previous error is kept while the offline page loads so that page can report it; any
        // other page starts with no error.
        if (!(url.startsWith("file:///") && url.contains("load_error.html"))) {
            errorCode = 0;
            errorDescription = "";
        }

        if (timeout <= 0) {
            return;
        }

        if (loadListener != null && loadListener.shouldIgnoreTimeout(url)) {
            Logger2.debugWithTag(TAG, "ignore timeout");
            return;
        }

        // During a block, every load gets maxTimeout (30 s). Once the block has passed,
        // blockedUntil is reset to 0 so timeouts are recorded again.
        long currTimeout = timeout;
        if (blockedUntil > System.currentTimeMillis()) {
            currTimeout = maxTimeout;
            Logger2.debugWithTag(TAG, "max timeout");
        } else {
            blockedUntil = 0;
        }
        Logger2.debugWithTag(TAG, "curr timeout:" + currTimeout);
        // If the page is still loading when the task runs, it marks TIMEOUT and stops the view,
        // and TIMEOUT is the result onPageFinished then reports.
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                if (loading) {
                    loadState = LoadResultListener.LOAD_RESULT_TIMEOUT;
                    view.stopLoading();
                }
            }
        };
        // A Handler created with no argument posts to the looper of the thread running
        // onPageStarted.
        timeoutHandler = new Handler();
        timeoutHandler.postDelayed(timeoutTask, currTimeout);
    }


    /**
     * Older callback; every error it receives goes to handleError.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        handleError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only main-frame failures count; errors for subresources such as images or scripts do not
        // fail the page.
        if (!request.isForMainFrame())
            return;

        handleError(view, error.getErrorCode(), error.getDescription().toString(),  request.getUrl().toString());
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        Logger2.verboseWithTag(TAG, "onReceivedHttpAuthRequest:" + host + "," + realm);
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    /**
     * Asks the user whether to continue past a certificate error: Continue calls proceed and
     * Cancel calls cancel. With no live activity, it returns without calling either.
     */
    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler sslErrorHandler, SslError error) {
        Logger2.verboseWithTag(TAG, "onReceivedSslError:" + error);

        if(activityRef == null)
            return;
        final Activity activity = (Activity)activityRef.get();
        if(activity == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.etc__chk_msg_ssl_error)
                .setPositiveButton(R.string.etc__continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(sslErrorHandler != null)
                            sslErrorHandler.proceed();
                    }
                })
                .setNegativeButton(R.string.etc__cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(sslErrorHandler != null)
                            sslErrorHandler.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A null view or an empty URL returns false. With intent handling on, the URL goes to
     * handleUrl. On the license page the URL opens in an external viewer, and returning true stops
     * the WebView from loading it. Otherwise allowLoad is returned.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, final String url) {
        if (view == null) {
            Logger2.debugWithTag(TAG, "webview is null");
            return false;
        }
        if (TextUtils.isEmpty(url)) {
            Logger2.debugWithTag(TAG, "url is empty");
            return false;
        }

        Logger2.verboseWithTag(TAG, "shouldOverrideUrlLoading: " + url);

        if(intentHandling) {
            return handleUrl(view, url);
        }

        if (pageType == Screen.OpenSourceLicense) {
            final Activity activity;
            if(activityRef == null)
                return true;
            Activity tmpActivity = (Activity)activityRef.get();
            if(tmpActivity == null)
                return true;
            activity = tmpActivity;

            // startActivity is posted to the UI thread of the activity.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(intent);
                }
            });
            return true;
        }


        // The superclass result is ignored; allowLoad alone decides.
        super.shouldOverrideUrlLoading(view, url);
        return allowLoad;
    }

    /**
     * Null is ignored, so an existing reference stays. The activity is held weakly so this client
     * does not keep it from being collected.
     */
    void setActivity(Activity activity) {
        if (activity == null)
            return;
        activityRef = new WeakReference(activity);
    }

    public void setIntentHandling(boolean yesno) {
        intentHandling = yesno;
    }


    /**
     * Returns null when no activity was ever set or it has been collected, so every caller checks
     * for null.
     */
    protected Activity getActivity() {
        if (activityRef == null)
            return null;
        WeakReference ref = activityRef;
        if (ref.get() == null)
            return null;
        return (Activity) activityRef.get();
    }

    public void setLoadListener(LoadResultListener listener) {
        this.loadListener = listener;
    }


    public long getTimeout() {
        return timeout;
    }


    public int getLoadState() {
        return loadState;
    }

    /**
     * Empty when no error is recorded. For example, code -2 with description "timeout" gives
     * "error code(-2) timeout".
     */
    String getErrorText() {
        if (errorCode == 0)
            return "";
        String str = "error code(" + errorCode + ")";
        if (!TextUtils.isEmpty(errorDescription))
            str += " " + errorDescription;
        return str;
    }


    /**
     * Negative values become 0, which disables the timer in onPageStarted.
     */
    public void setTimeout(long timeoutMills) {
        if (timeoutMills <= 0)
            timeoutMills = 0;
        timeout = timeoutMills;
    }

    public void setAllowLoad(boolean allow) {
        allowLoad = allow;
    }

    public void setPageFinishedListener(PageFinishedListener listener) {
        pageFinishedListener = listener;
    }


    public void setUrlListener(PageUrlListener urlListener) {
        this.urlListener = urlListener;
    }

    void setPageType(Screen pageType) {
        this.pageType = pageType;
    }

    /**
     * onLoadResult is called from onPageFinished only for FAIL and TIMEOUT. shouldIgnoreTimeout
     * lets the listener skip the timer for chosen URLs.
     */
    public interface LoadResultListener {
        public static final int LOAD_RESULT_NONE = 0;
        public static final int LOAD_RESULT_SUCCESS = 1;
        public static final int LOAD_RESULT_FAIL = 2;
        public static final int LOAD_RESULT_TIMEOUT = 3;

        void onLoadResult(WebView view, String url, int errorCode, int loadState);

        boolean shouldIgnoreTimeout(String url);
    }

    public interface PageFinishedListener {
        void onFinished(WebView view, String url);
    }

    /**
     * onStarted is called on every page start; onError is called only when network logging is on.
     */
    public interface PageUrlListener {
        void onStarted(String url);

        void onError(String description);
    }
}
