/*
 * Stand-in for the NBT library's IntTag: a int NBT value.
 */
package com.viaversion.nbt.tag;

public record IntTag(int value) implements Tag {

    public int asInt() {
        return this.value;
    }

    @Override
    public int getTagId() {
        return 3;
    }

    @Override
    public IntTag copy() {
        return this;
    }
}
