/*
 * Stand-in for the game client's GuiGraphicsExtractor: what a screen draws in a frame. The pose is the real 2D
 * matrix stack; fills, items, text and scissors are not drawn.
 */
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;

public class GuiGraphicsExtractor {
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public Matrix3x2fStack pose() {
        return this.pose;
    }

    public void fill(final int x0, final int y0, final int x1, final int y1, final int color) {
    }

    public void item(final ItemStack stack, final int x, final int y) {
    }

    public void text(final Font font, final Component text, final int x, final int y, final int color) {
    }

    public void enableScissor(final int x0, final int y0, final int x1, final int y1) {
    }

    public void disableScissor() {
    }

    /**
     * The count and bars drawn over an item; count is the text to show, or null for the stack's own.
     */
    public void itemDecorations(final Font font, final ItemStack stack, final int x, final int y, final String count) {
    }
}
