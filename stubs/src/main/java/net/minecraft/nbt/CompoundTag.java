/*
 * Stand-in for the game's CompoundTag: named NBT values, written in the NBT binary form.
 */
package net.minecraft.nbt;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag get(final String key) {
        return this.tags.get(key);
    }

    public void put(final String key, final Tag tag) {
        this.tags.put(key, tag);
    }

    public String getStringOr(final String key, final String fallback) {
        return this.tags.get(key) instanceof StringTag(final String value) ? value : fallback;
    }

    /**
     * The size of the binary form.
     */
    public int sizeInBytes() {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            this.write(new DataOutputStream(bytes));
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.size();
    }

    public CompoundTag copy() {
        final CompoundTag copy = new CompoundTag();
        this.tags.forEach((key, tag) -> copy.put(key, tag instanceof final CompoundTag compound ? compound.copy() : tag));
        return copy;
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
}
