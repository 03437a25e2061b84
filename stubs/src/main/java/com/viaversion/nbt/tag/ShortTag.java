/*
 * Stand-in for the NBT library's ShortTag: a short NBT value.
 */
package com.viaversion.nbt.tag;

public record ShortTag(short value) implements Tag {

    public short asShort() {
        return this.value;
    }

    @Override
    public int getTagId() {
        return 2;
    }

    @Override
    public ShortTag copy() {
        return this;
    }
}
