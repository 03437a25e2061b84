/*
 * Stand-in for the NBT library's ByteTag: one byte.
 */
package com.viaversion.nbt.tag;

public record ByteTag(byte asByte) implements Tag {

    @Override
    public ByteTag copy() {
        return this;
    }
}
