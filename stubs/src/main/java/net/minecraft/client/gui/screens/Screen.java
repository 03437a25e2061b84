/*
 * Stand-in for the game client's Screen: a screen with a title, a size and child widgets. Nothing is drawn; the
 * input handlers report an event as not handled.
 */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<GuiEventListener> children = new ArrayList<>();

    protected Screen(final Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return this.title;
    }

    /**
     * Called when the screen is shown or resized.
     */
    public final void init(final int width, final int height) {
        this.init(Minecraft.getInstance(), width, height);
    }

    /**
     * As the game shows a screen: the client, the GUI-scaled size, then the screen's own init.
     */
    public void init(final Minecraft minecraft, final int width, final int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        this.children.clear();
        this.init();
    }

    protected void init() {
    }

    protected void repositionElements() {
        this.init(this.width, this.height);
    }

    public List<? extends GuiEventListener> children() {
        return this.children;
    }

    protected <T extends GuiEventListener> T addRenderableWidget(final T widget) {
        this.children.add(widget);
        return widget;
    }

    public void tick() {
    }

    public void removed() {
    }

    public void onClose() {
        this.minecraft.setScreenAndShow(null);
    }

    public void mouseMoved(final double mouseX, final double mouseY) {
    }

    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        return false;
    }

    public boolean mouseDragged(final MouseButtonEvent event, final double deltaX, final double deltaY) {
        return false;
    }

    public boolean mouseReleased(final MouseButtonEvent event) {
        return false;
    }

    public boolean mouseScrolled(final double mouseX, final double mouseY, final double horizontalAmount, final double verticalAmount) {
        return false;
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
}
