/*
 * Stand-in for the NBT library's IntTag: one int.
 */
package com.viaversion.nbt.tag;

public record IntTag(int asInt) implements Tag {

    @Override
    public int getTagId() {
        return 3;
    }

    @Override
    public IntTag copy() {
        return this;
    }
}
