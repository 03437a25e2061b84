package com.viaversion.viabackwards.utils;

public final class VersionInfo {
    /**
     * Public, so callers may read it without getVersion().
     */
    public static final String VERSION = "5.4.3-SNAPSHOT";
    private static final String IMPLEMENTATION_VERSION = "git-ViaBackwards-5.4.3-SNAPSHOT:b8adbde8";

    public static String getVersion() {
        return VERSION;
    }

    /**
     * Returns the longer implementation string, not the plain VERSION value.
     */
    public static String getImplementationVersion() {
        return IMPLEMENTATION_VERSION;
    }
}
