/*
 * Stand-in for the game client's ConfirmScreen: a question with its message in a text widget. The answer buttons
 * and their callback are left out.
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
}
