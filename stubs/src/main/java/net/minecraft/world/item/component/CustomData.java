/*
 * Stand-in for the game's CustomData: the custom NBT an item carries, handed out as copies.
 */
package net.minecraft.world.item.component;

import net.minecraft.nbt.CompoundTag;

public record CustomData(CompoundTag tag) {

    public static CustomData of(final CompoundTag tag) {
        return new CustomData(tag.copy());
    }

    public CompoundTag copyTag() {
        return this.tag.copy();
    }
}
