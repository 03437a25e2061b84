package com.viaversion.viafabricplus.bedrock.screen.ui;

/**
 * The area a native screen lays its scene out in, in native units, and how many GUI units make
 * one of them.
 */
public record NativeUiViewport(int width, int height, double scale) {
    /**
     * A pointer coordinate in GUI units, in native units.
     */
    public double pointer(final double position) {
        return position / this.scale;
    }
}
