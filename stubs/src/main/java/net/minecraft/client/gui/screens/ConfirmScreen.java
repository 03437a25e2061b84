/*
 * Stand-in for the game client's ConfirmScreen: a question with its message shown in a text widget.
 */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {

    public ConfirmScreen(final Component title, final Component message) {
        super(title);
        this.addRenderableWidget(new MultiLineTextWidget(message));
    }
}
