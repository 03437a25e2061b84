/*
 * Stand-in for the NBT library's StringTag: one string.
 */
package com.viaversion.nbt.tag;

public record StringTag(String getValue) implements Tag {

    @Override
    public StringTag copy() {
        return this;
    }
}
