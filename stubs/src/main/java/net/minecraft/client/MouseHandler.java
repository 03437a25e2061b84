/*
 * Stand-in for the game client's MouseHandler: the pointer position in window pixels, and in GUI units.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

public class MouseHandler {
    private double xpos;
    private double ypos;

    public double getScaledXPos(final Window window) {
        return this.xpos / window.getGuiScale();
    }

    public double getScaledYPos(final Window window) {
        return this.ypos / window.getGuiScale();
    }
}
