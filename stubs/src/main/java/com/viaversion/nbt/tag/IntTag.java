/*
 * Stand-in for the NBT library's IntTag: one int.
 */
package com.viaversion.nbt.tag;

public record IntTag(int asInt) implements Tag {

    @Override
    public IntTag copy() {
        return this;
    }
}
