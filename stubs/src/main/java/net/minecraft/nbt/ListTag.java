/*
 * Stand-in for the game's ListTag: tags of one type in NBT; an empty list is written with no element type.
 */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ListTag implements Tag {
    private final List<Tag> values = new ArrayList<>();

    public void add(final Tag tag) {
        this.values.add(tag);
    }

    @Override
    public byte getId() {
        return 9;
    }

    @Override
    public void write(final DataOutput output) throws IOException {
        // Only the first element's type id is written; unlike the game, nothing checks the others
        // match it.
        output.writeByte(this.values.isEmpty() ? 0 : this.values.getFirst().getId());
        output.writeInt(this.values.size());
        for (final Tag value : this.values) value.write(output);
    }

    @Override
    public ListTag copy() {
        final ListTag copy = new ListTag();
        this.values.forEach(value -> copy.add(value.copy()));
        return copy;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof final ListTag list && list.values.equals(this.values);
    }

    @Override
    public int hashCode() {
        return this.values.hashCode();
    }
}
