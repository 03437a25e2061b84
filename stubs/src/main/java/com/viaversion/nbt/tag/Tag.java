/*
 * Stand-in for the NBT library's Tag: one NBT value with its binary type id.
 */
package com.viaversion.nbt.tag;

public interface Tag {

    int getTagId();

    Tag copy();
}
