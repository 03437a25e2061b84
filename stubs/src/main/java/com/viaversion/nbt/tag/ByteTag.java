/*
 * Stand-in for the NBT library's ByteTag: a byte NBT value.
 */
package com.viaversion.nbt.tag;

public record ByteTag(byte value) implements Tag {

    public byte asByte() {
        return this.value;
    }

    @Override
    public int getTagId() {
        return 1;
    }

    @Override
    public ByteTag copy() {
        return this;
    }
}
