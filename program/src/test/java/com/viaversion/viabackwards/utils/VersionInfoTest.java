/*
 * Checks that VersionInfo reports the expected snapshot version and that its implementation
 * version string contains that same version.
 */
package com.viaversion.viabackwards.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionInfoTest {

    @Test
    void implementationVersionCarriesTheVersion() {
        assertEquals("5.7.2-SNAPSHOT", VersionInfo.getVersion());
        assertTrue(VersionInfo.getImplementationVersion().contains(VersionInfo.getVersion()));
    }
}
