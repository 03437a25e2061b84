/*
 * Stand-in for the game client's Font: the text renderer. The stand-in measures nothing and draws nothing.
 */
package net.minecraft.client.gui;

public class Font {
    public final int lineHeight = 9;
}
