/*
 * Stand-in for the game client's ConfirmScreen: a question with its message in a text widget, built when the screen
 * is initialised. Nothing here answers one, so the answer buttons and their callback are left out.
 */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    private final Component message;

    public ConfirmScreen(final Component title, final Component message) {
        super(title);
        this.message = message;
    }

    @Override
    protected void init() {
        this.addRenderableWidget(new MultiLineTextWidget(this.message));
    }

    /**
     * As in the game, the widgets the screen has are arranged again, not built again; the stand-in lays nothing out.
     */
    @Override
    protected void repositionElements() {
    }
}
