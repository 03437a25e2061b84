package com.viaversion.viabackwards.utils;

/**
 * Holds fixed version strings; both getters return constants and never null.
 */
public final class VersionInfo {

    public static final String VERSION = "4.10.0-24w09a-SNAPSHOT";
    private static final String IMPLEMENTATION_VERSION = "git-ViaBackwards-4.10.0-24w09a-SNAPSHOT:51561d14";

    public static String getVersion() {
        return VERSION;
    }

    /**
     * The implementation string contains VERSION as a substring.
     */
    public static String getImplementationVersion() {
        return IMPLEMENTATION_VERSION;
    }
}
