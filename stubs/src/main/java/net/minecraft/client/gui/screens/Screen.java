/*
 * Stand-in for the game client's Screen: a screen with a title. Nothing is drawn.
 */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component title;

    protected Screen(final Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return this.title;
    }

    private final List<GuiEventListener> children = new ArrayList<>();

    public List<? extends GuiEventListener> children() {
        return this.children;
    }

    protected <T extends GuiEventListener> T addRenderableWidget(final T widget) {
        this.children.add(widget);
        return widget;
    }

    /**
     * Lays the elements out again after one changed its size; nothing is placed or drawn here.
     */
    protected void repositionElements() {
    }
}
