/*
 * Stand-in for the game client's Screen: a screen with a title. Nothing is drawn.
 */
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component title;

    protected Screen(final Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return this.title;
    }
}
