/*
 * Stand-in for the NBT library's StringTag: a text NBT value.
 */
package com.viaversion.nbt.tag;

public record StringTag(String value) implements Tag {

    public String getValue() {
        return this.value;
    }

    @Override
    public int getTagId() {
        return 8;
    }

    @Override
    public StringTag copy() {
        return this;
    }
}
