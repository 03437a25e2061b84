package net.draberia.viabedrock;

import net.draberia.viabedrock.platform.ViaBedrockPlatform;

/**
 * Static access to the platform that loaded the translator. The loading program hands its platform in once, before
 * the first connection.
 */
public final class ViaBedrock {
    private static ViaBedrockPlatform platform;

    public static void init(final ViaBedrockPlatform platform) {
        ViaBedrock.platform = platform;
    }

    public static ViaBedrockPlatform getPlatform() {
        return platform;
    }

    private ViaBedrock() {
    }

}
