/*
 * Stand-in for the NBT library's CompoundTag: named tags.
 */
package com.viaversion.nbt.tag;

import java.io.DataInput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import com.viaversion.nbt.limiter.TagLimiter;

public final class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag get(final String key) {
        return this.tags.get(key);
    }

    public boolean contains(final String key) {
        return this.tags.containsKey(key);
    }

    /**
     * The compound under the key, or null when there is none or it is another type.
     */
    public CompoundTag getCompoundTag(final String key) {
        return this.tags.get(key) instanceof final CompoundTag tag ? tag : null;
    }

    public Set<Map.Entry<String, Tag>> entrySet() {
        return this.tags.entrySet();
    }

    public void put(final String key, final Tag tag) {
        this.tags.put(key, tag);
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

    @Override
    public CompoundTag copy() {
        final CompoundTag copy = new CompoundTag();
        this.tags.forEach((key, tag) -> copy.put(key, tag.copy()));
        return copy;
    }

    static CompoundTag read(final DataInput input, final TagLimiter limiter, final int depth) throws IOException {
        final CompoundTag compound = new CompoundTag();
        for (int id = input.readByte(); id != 0; id = input.readByte()) {
            final String key = input.readUTF();
            limiter.countBytes(3 + key.length());
            compound.put(key, Tag.read(id, input, limiter, depth + 1));
        }
        return compound;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof final CompoundTag tag && tag.tags.equals(this.tags);
    }

    @Override
    public int hashCode() {
        return this.tags.hashCode();
    }
}
