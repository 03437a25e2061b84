/*
 * Stand-in for the game client's ConfirmScreen: a question with its message in a text widget. Nothing here opens
 * one, so the message, its widget, the answer buttons and their callback are left out.
 */
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {

    public ConfirmScreen(final Component title) {
        super(title);
    }
}
