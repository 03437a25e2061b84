/*
 * Stand-in for the game client's Gui: holds the screen that is shown, or null.
 */
package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private Screen screen;

    public Screen screen() {
        return this.screen;
    }

    public void setScreen(final Screen screen) {
        this.screen = screen;
    }
}
