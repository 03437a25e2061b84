package com.viaversion.viabackwards.utils;

/**
 * Holds fixed version strings; both getters return constants and never null.
 */
public final class VersionInfo {

    /**
     * Public, so callers may read it without getVersion().
     */
    public static final String VERSION = "5.7.2-SNAPSHOT";
    /**
     * Contains the VERSION text, so update both strings together when changing either.
     * Private, so callers can read it only through getImplementationVersion().
     */
    private static final String IMPLEMENTATION_VERSION = "git-ViaBackwards-5.7.2-SNAPSHOT:69620f89";

    /**
     * Returns the same constant as VERSION.
     */
    public static String getVersion() {
        return VERSION;
    }

    /**
     * Returns the longer implementation string, not the plain VERSION value.
     * The implementation string contains VERSION as a substring.
     */
    public static String getImplementationVersion() {
        return IMPLEMENTATION_VERSION;
    }
}
