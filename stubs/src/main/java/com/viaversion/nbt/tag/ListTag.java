/*
 * Stand-in for the NBT library's ListTag: NBT values of one element type; an empty list keeps its type.
 */
package com.viaversion.nbt.tag;

import java.util.ArrayList;
import java.util.List;

public final class ListTag<T extends Tag> implements Tag {
    private final Class<T> type;
    private final List<T> values = new ArrayList<>();

    public ListTag(final Class<T> type) {
        this.type = type;
    }

    public Class<T> getElementType() {
        return this.type;
    }

    public void add(final T value) {
        if (!this.type.isInstance(value)) throw new IllegalArgumentException("List element of the wrong type");
        this.values.add(value);
    }

    public List<T> getValue() {
        return this.values;
    }

    public boolean isEmpty() {
        return this.values.isEmpty();
    }

    @Override
    public int getTagId() {
        return 9;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ListTag<T> copy() {
        final ListTag<T> copy = new ListTag<>(this.type);
        this.values.forEach(value -> copy.add((T) value.copy()));
        return copy;
    }
}
