/*
 * Stand-in for the game client's GuiEventListener: an element of a screen.
 */
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
}
