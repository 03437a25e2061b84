/*
 * Stand-in for the game client's MultiLineTextWidget: a text shown over several lines. Nothing is drawn.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public class MultiLineTextWidget implements GuiEventListener {
    private Component message;

    public MultiLineTextWidget(final Component message) {
        this.message = message;
    }

    public Component getMessage() {
        return this.message;
    }

    public void setMessage(final Component message) {
        this.message = message;
    }
}
