/*
 * Stand-in for the game client's Screen: a screen with a title. Nothing is drawn.
 */
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

public class Screen {
    protected final Component title;

    protected Screen(final Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return this.title;
    }

    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;

    /**
     * As the game shows a screen: the client, the GUI-scaled size, then the screen's own init.
     */
    public void init(final Minecraft minecraft, final int width, final int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        this.init();
    }

    protected void init() {
    }

    public void tick() {
    }

    public void removed() {
    }

    public void onClose() {
        this.minecraft.setScreenAndShow(null);
    }

    /**
     * Escape (GLFW key 256) closes the screen.
     */
    public boolean keyPressed(final KeyEvent event) {
        if (event.key() == 256) {
            this.onClose();
            return true;
        }
        return false;
    }

    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        return false;
    }

    public boolean mouseReleased(final MouseButtonEvent event) {
        return false;
    }

    public boolean mouseDragged(final MouseButtonEvent event, final double deltaX, final double deltaY) {
        return false;
    }

    public boolean mouseScrolled(final double mouseX, final double mouseY, final double horizontalAmount, final double verticalAmount) {
        return false;
    }

    public void mouseMoved(final double mouseX, final double mouseY) {
    }
}
