/*
 * Offers one shared instance that answers feature and platform-level questions. The support
 * methods return a fixed true, and the version methods compare Build.VERSION.SDK_INT with an API
 * level.
 */
package app.core;

import android.os.Build;

public final class DeviceFeatures {
    /**
     * The constructor is private, so this field is the only instance.
     */
    public static final DeviceFeatures instance = new DeviceFeatures();

    public final boolean hasBasicSupport() {
        return true;
    }

    public final boolean hasCoreSupport() {
        return true;
    }

    public final boolean hasDefaultSupport() {
        return true;
    }

    /**
     * Each check is true at the given API level and above; for example, SDK_INT 26 passes the 24
     * and 26 checks but not the 29 check.
     */
    public final boolean isAndroid7OrLater() {
        return Build.VERSION.SDK_INT >= 24;
    }

    public final boolean isAndroid8OrLater() {
        return Build.VERSION.SDK_INT >= 26;
    }

    public final boolean isAndroid10OrLater() {
        return Build.VERSION.SDK_INT >= 29;
    }

    public final boolean isAndroid11OrLater() {
        return Build.VERSION.SDK_INT >= 30;
    }

    public final boolean isAndroid12OrLater() {
        return Build.VERSION.SDK_INT >= 31;
    }

    public final boolean isAndroid13OrLater() {
        return Build.VERSION.SDK_INT >= 33;
    }

    public final boolean hasLegacySupport() {
        return true;
    }

    public final boolean hasCompatSupport() {
        return true;
    }

    public final boolean hasFallbackSupport() {
        return true;
    }

    /**
     * The Alt methods use the same thresholds as their counterparts above and return the same
     * results.
     */
    public final boolean isAndroid7OrLaterAlt() {
        return Build.VERSION.SDK_INT >= 24;
    }

    public final boolean isAndroid8OrLaterAlt() {
        return Build.VERSION.SDK_INT >= 26;
    }

    public final boolean isAndroid10OrLaterAlt() {
        return Build.VERSION.SDK_INT >= 29;
    }

    public final boolean isAndroid13OrLaterAlt() {
        return Build.VERSION.SDK_INT >= 33;
    }

    private DeviceFeatures() {
    }
}
