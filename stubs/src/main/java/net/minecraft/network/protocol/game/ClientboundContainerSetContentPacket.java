/*
 * Stand-in for the game's ClientboundContainerSetContentPacket: the whole contents of a menu. The stand-in keeps only
 * the menu's id, which the add-on reads, and its items, slot by slot, which the game puts in the menu.
 */
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public record ClientboundContainerSetContentPacket(int containerId, List<ItemStack> items) {
}
