/*
 * Stand-in for the game client's Window: an 854x480 window at GUI scale 2.
 */
package com.mojang.blaze3d.platform;

public class Window {
    private final int width = 854;
    private final int height = 480;
    private final int guiScale = 2;

    public int getGuiScale() {
        return this.guiScale;
    }

    public int getGuiScaledWidth() {
        return this.width / this.guiScale;
    }

    public int getGuiScaledHeight() {
        return this.height / this.guiScale;
    }
}
