/*
 * Stand-in for the NBT library's ShortTag: one short.
 */
package com.viaversion.nbt.tag;

public record ShortTag(short asShort) implements Tag {

    @Override
    public ShortTag copy() {
        return this;
    }
}
