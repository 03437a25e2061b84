/*
 * Stand-in for the game client's AbstractContainerScreen: the screen of an open container menu, its slots drawn and
 * clicked at leftPos/topPos. A click on a slot picks up or puts down the stack, as the game predicts it locally.
 */
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Only Escape and the inventory key close this screen; other keys and clicks off a slot go
 * unhandled, unlike the game.
 */
public class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    /**
     * These sizes are fixed here, whereas the game lets subclasses change them.
     */
    protected final int imageWidth = 176;
    protected final int imageHeight = 166;
    protected int leftPos;
    protected int topPos;
    protected Slot hoveredSlot;

    public AbstractContainerScreen(final T menu, final Inventory inventory, final Component title) {
        super(title);
        this.menu = menu;
    }

    public T getMenu() {
        return this.menu;
    }

    @Override
    protected void init() {
        this.leftPos = (this.width - this.imageWidth) / 2;
        this.topPos = (this.height - this.imageHeight) / 2;
    }

    public void extractBackground(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float deltaTickProgress) {
    }

    protected void extractSlot(final GuiGraphicsExtractor graphics, final Slot slot, final int mouseX, final int mouseY) {
        graphics.item(slot.getItem(), slot.x, slot.y);
        graphics.itemDecorations(this.font, slot.getItem(), slot.x, slot.y, null);
    }

    protected boolean isHovering(final Slot slot, final double x, final double y) {
        final double left = x - this.leftPos;
        final double top = y - this.topPos;
        return left >= slot.x - 1 && left < slot.x + 17 && top >= slot.y - 1 && top < slot.y + 17;
    }

    protected Slot getHoveredSlot(final double x, final double y) {
        for (final Slot slot : this.menu.slots) {
            if (slot.isActive() && this.isHovering(slot, x, y)) return slot;
        }
        return null;
    }

    protected boolean hasClickedOutside(final double mouseX, final double mouseY, final int guiLeft, final int guiTop) {
        return mouseX < guiLeft || mouseY < guiTop || mouseX >= guiLeft + this.imageWidth || mouseY >= guiTop + this.imageHeight;
    }

    /**
     * Any button swaps the whole stacks and nothing is sent, whereas the game sends the click
     * through the game mode.
     */
    protected void slotClicked(final Slot slot, final int slotId, final int mouseButton, final ContainerInput containerInput) {
        if (containerInput == ContainerInput.PICKUP) {
            final ItemStack carried = this.menu.getCarried();
            this.menu.setCarried(slot.getItem());
            slot.set(carried);
        }
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        final Slot slot = this.getHoveredSlot(event.x(), event.y());
        if (slot == null) return false;
        this.slotClicked(slot, slot.index, event.button(), ContainerInput.PICKUP);
        return true;
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        if (super.keyPressed(event)) return true;
        if (this.minecraft.options.keyInventory.matches(event)) {
            this.onClose();
            return true;
        }
        return false;
    }

    @Override
    public void onClose() {
        this.minecraft.player.closeContainer();
        super.onClose();
    }

    @Override
    public void tick() {
        this.containerTick();
    }

    protected void containerTick() {
    }
}
