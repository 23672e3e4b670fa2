/*
 * Checks that the build mode a subclass reports matches the app's debuggable flag, then runs the
 * subclass hook for that mode followed by either onConfigValid or an error. getMode and
 * isDebugMode report the mode found by the last verifyBuildConfig call.
 */
package app.core;

import android.content.pm.ApplicationInfo;

import kotlin.text.StringsKt;

public abstract class AppModeChecker {

    /**
     * Stays DEBUG until verifyBuildConfig runs, so isDebugMode is true before then.
     */
    private BuildMode mode = BuildMode.DEBUG;

    public final BuildMode getMode() {
        return mode;
    }

    public void verifyBuildConfig() {
        mode = detectMode();

        // Reads FLAG_DEBUGGABLE from the application info of the shared BaseApplication instance.
        boolean isDebuggable = (BaseApplication.Companion.getInstance().getApplicationContext()
                .getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        String errorMessage = "";
        // RELEASE must not be debuggable and DEBUG must be; BETA skips the flag check. On a
        // mismatch the mode hook is skipped and throwError replaces onConfigValid.
        if (mode == BuildMode.RELEASE) {
            if (isDebuggable) {
                errorMessage = "Release mode is debuggable";
            } else {
                onReleaseMode();
            }
        } else if (mode == BuildMode.BETA) {
            onBetaMode();
        } else {
            if (!isDebuggable) {
                errorMessage = "Debug mode is not debuggable";
            } else {
                onDebuggableMode();
            }
        }

        // A blank message means no mismatch was found, which covers every BETA case.
        if (StringsKt.isBlank(errorMessage)) {
            onConfigValid();
        } else {
            BaseApplication.Companion.throwError(errorMessage);
        }
    }

    public final boolean isDebugMode() {
        return mode == BuildMode.DEBUG;
    }

    protected abstract void onConfigValid();

    protected abstract BuildMode detectMode();

    protected abstract void onBetaMode();

    protected abstract void onDebuggableMode();

    protected abstract void onReleaseMode();

    public enum BuildMode {
        DEBUG, BETA, RELEASE
    }
}
