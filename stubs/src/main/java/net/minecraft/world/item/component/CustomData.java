/*
 * Stand-in for the game's CustomData: the free-form tag an item stack carries.
 */
package net.minecraft.world.item.component;

import net.minecraft.nbt.CompoundTag;

public final class CustomData {
    private final CompoundTag tag;

    private CustomData(final CompoundTag tag) {
        this.tag = tag;
    }

    public static CustomData of(final CompoundTag tag) {
        return new CustomData(tag.copy());
    }

    public CompoundTag copyTag() {
        return this.tag.copy();
    }
}
