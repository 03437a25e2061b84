/*
 * Stand-in for the NBT library's ListTag: tags of one element type; an empty list still knows its type.
 */
package com.viaversion.nbt.tag;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import com.viaversion.nbt.limiter.TagLimiter;

public final class ListTag<T extends Tag> implements Tag {
    private Class<? extends Tag> type;
    private final List<T> values = new ArrayList<>();

    public ListTag(final Class<T> type) {
        this.type = type;
    }

    public Class<? extends Tag> getElementType() {
        return this.type;
    }

    /**
     * Sets the element type of an empty list; a list with elements keeps theirs.
     */
    public void setElementType(final Class<? extends Tag> type) {
        if (!this.values.isEmpty() && type != this.type) throw new IllegalArgumentException("List already holds another type");
        this.type = type;
    }

    public void add(final T tag) {
        if (this.type == null) this.type = tag.getClass();
        else if (tag.getClass() != this.type) throw new IllegalArgumentException("List holds " + this.type.getSimpleName());
        this.values.add(tag);
    }

    public boolean isEmpty() {
        return this.values.isEmpty();
    }

    /**
     * Gives an unmodifiable copy, so changes to it never reach the list, unlike the NBT library,
     * whose getValue gives the list's own backing list.
     */
    public List<T> getValue() {
        return List.copyOf(this.values);
    }

    @Override
    @SuppressWarnings("unchecked")
    public ListTag<T> copy() {
        final ListTag<T> copy = new ListTag<>(null);
        copy.type = this.type;
        this.values.forEach(value -> copy.values.add((T) value.copy()));
        return copy;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static ListTag<?> read(final DataInput input, final TagLimiter limiter, final int depth) throws IOException {
        final int id = input.readByte();
        final int size = input.readInt();
        limiter.countBytes(5);
        final ListTag list = new ListTag(Tag.type(id));
        for (int index = 0; index < size; index++) list.add(Tag.read(id, input, limiter, depth + 1));
        return list;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof final ListTag<?> list && list.type == this.type && list.values.equals(this.values);
    }

    @Override
    public int hashCode() {
        return this.values.hashCode();
    }
}
