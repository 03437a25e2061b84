/*
 * Stand-in for the game client's AbstractContainerScreen: a screen that shows a menu. Nothing is drawn.
 */
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;

    protected AbstractContainerScreen(final T menu, final Component title) {
        super(title);
        this.menu = menu;
    }

    public T getMenu() {
        return this.menu;
    }
}
