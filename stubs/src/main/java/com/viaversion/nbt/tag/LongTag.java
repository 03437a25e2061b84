/*
 * Stand-in for the NBT library's LongTag: a long NBT value.
 */
package com.viaversion.nbt.tag;

public record LongTag(long value) implements Tag {

    public long asLong() {
        return this.value;
    }

    @Override
    public int getTagId() {
        return 4;
    }

    @Override
    public LongTag copy() {
        return this;
    }
}
