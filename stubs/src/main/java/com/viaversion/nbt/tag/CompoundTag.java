/*
 * Stand-in for the NBT library's CompoundTag: named NBT values in insertion order.
 */
package com.viaversion.nbt.tag;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class CompoundTag implements Tag {
    private final Map<String, Tag> values = new LinkedHashMap<>();

    public Tag get(final String key) {
        return this.values.get(key);
    }

    public boolean contains(final String key) {
        return this.values.containsKey(key);
    }

    public CompoundTag getCompoundTag(final String key) {
        return this.values.get(key) instanceof final CompoundTag compound ? compound : null;
    }

    public void put(final String key, final Tag tag) {
        this.values.put(key, tag);
    }

    public void putInt(final String key, final int value) {
        this.put(key, new IntTag(value));
    }

    public void putShort(final String key, final short value) {
        this.put(key, new ShortTag(value));
    }

    public void putLong(final String key, final long value) {
        this.put(key, new LongTag(value));
    }

    public Set<Map.Entry<String, Tag>> entrySet() {
        return this.values.entrySet();
    }

    @Override
    public int getTagId() {
        return 10;
    }

    @Override
    public CompoundTag copy() {
        final CompoundTag copy = new CompoundTag();
        this.values.forEach((key, value) -> copy.put(key, value.copy()));
        return copy;
    }
}
