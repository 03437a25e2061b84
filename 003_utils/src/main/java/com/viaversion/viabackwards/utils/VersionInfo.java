package com.viaversion.viabackwards.utils;

public final class VersionInfo {

    public static final String VERSION = "4.10.0-24w09a-SNAPSHOT";

    /**
     * Private, so callers can read it only through getImplementationVersion().
     */
    private static final String IMPLEMENTATION_VERSION = "git-ViaBackwards-4.10.0-24w09a-SNAPSHOT:59a62131";

    /**
     * Returns the same constant as VERSION.
     */
    public static String getVersion() {
        return VERSION;
    }

    public static String getImplementationVersion() {
        return IMPLEMENTATION_VERSION;
    }
}
