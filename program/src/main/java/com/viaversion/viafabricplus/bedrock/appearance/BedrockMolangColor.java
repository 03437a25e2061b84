package com.viaversion.viafabricplus.bedrock.appearance;

/**
 * A color as Molang reads it: red, green, blue and alpha from 0 to 1.
 */
public record BedrockMolangColor(float r, float g, float b, float a) {

    public static final BedrockMolangColor ZERO = new BedrockMolangColor(0F, 0F, 0F, 0F);

    public static BedrockMolangColor fromArgb(final int argb) {
        return new BedrockMolangColor(
            (argb >> 16 & 0xFF) / 255F,
            (argb >> 8 & 0xFF) / 255F,
            (argb & 0xFF) / 255F,
            (argb >>> 24) / 255F
        );
    }
}
