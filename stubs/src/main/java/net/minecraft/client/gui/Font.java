/*
 * Stand-in for the game client's Font: the default font's metrics, 9 units a line and 6 a character. Nothing is
 * drawn.
 */
package net.minecraft.client.gui;

public class Font {
    public final int lineHeight = 9;

    public int width(final String text) {
        return text.length() * 6;
    }
}
