package com.viaversion.viabackwards.utils;

public final class VersionInfo {

    public static final String VERSION = "5.7.2-SNAPSHOT";
    /**
     * Contains the VERSION text, so update both strings together when changing either.
     */
    private static final String IMPLEMENTATION_VERSION = "git-ViaBackwards-5.7.2-SNAPSHOT:69620f89";

    public static String getVersion() {
        return VERSION;
    }

    public static String getImplementationVersion() {
        return IMPLEMENTATION_VERSION;
    }
}
