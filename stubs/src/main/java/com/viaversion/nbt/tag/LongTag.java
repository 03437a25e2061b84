/*
 * Stand-in for the NBT library's LongTag: one long.
 */
package com.viaversion.nbt.tag;

public record LongTag(long asLong) implements Tag {

    @Override
    public LongTag copy() {
        return this;
    }
}
