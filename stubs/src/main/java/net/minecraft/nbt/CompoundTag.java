/*
 * Stand-in for the game's CompoundTag: named tags in NBT.
 */
package net.minecraft.nbt;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag get(final String key) {
        return this.tags.get(key);
    }

    public void put(final String key, final Tag tag) {
        this.tags.put(key, tag);
    }

    public void putString(final String key, final String value) {
        this.put(key, new StringTag(value));
    }

    public String getStringOr(final String key, final String fallback) {
        return this.tags.get(key) instanceof final StringTag string ? string.value() : fallback;
    }

    /**
     * The size of the tag's binary form.
     */
    public int sizeInBytes() {
        // Here the size is the length of the encoded bytes, while the game's sizeInBytes estimates
        // memory use instead.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            this.write(new DataOutputStream(bytes));
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.size();
    }

    @Override
    public byte getId() {
        return 10;
    }

    @Override
    public void write(final DataOutput output) throws IOException {
        for (final Map.Entry<String, Tag> entry : this.tags.entrySet()) {
            output.writeByte(entry.getValue().getId());
            output.writeUTF(entry.getKey());
            entry.getValue().write(output);
        }
        output.writeByte(0);
    }

    @Override
    public CompoundTag copy() {
        final CompoundTag copy = new CompoundTag();
        this.tags.forEach((key, tag) -> copy.put(key, tag.copy()));
        return copy;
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
