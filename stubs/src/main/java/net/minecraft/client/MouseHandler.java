/*
 * Stand-in for the game client's MouseHandler: where the pointer is, in window pixels and in GUI units. Nothing
 * moves it here.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

public class MouseHandler {
    private double xpos;
    private double ypos;

    public double getScaledXPos(final Window window) {
        return this.xpos * window.getGuiScaledWidth() / window.getScreenWidth();
    }

    public double getScaledYPos(final Window window) {
        return this.ypos * window.getGuiScaledHeight() / window.getScreenHeight();
    }
}
