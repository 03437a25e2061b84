/*
 * Stand-in for the game client's GuiEventListener: a screen element that takes input.
 */
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
}
