package net.draberia.viabedrock.api.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The element types of the empty lists inside item user data, which the binary form of an empty
 * list does not keep. Each entry holds the path of keys to the list and its NBT type id.
 */
public final class NativeItemListTypes {
    private NativeItemListTypes() {
    }

    public static ListTag<CompoundTag> capture(final CompoundTag userData) {
        final ListTag<CompoundTag> types = new ListTag<>(CompoundTag.class);
        capture(userData, new ArrayList<>(), types);
        return types;
    }

    private static void capture(final CompoundTag compound, final List<String> path, final ListTag<CompoundTag> types) {
        for (final Map.Entry<String, Tag> entry : compound.entrySet()) {
            path.add(entry.getKey());
            if (entry.getValue() instanceof final CompoundTag child) {
                capture(child, path, types);
            } else if (entry.getValue() instanceof final ListTag<?> list && list.isEmpty() && list.getElementType() != null) {
                final CompoundTag type = new CompoundTag();
                final ListTag<StringTag> keys = new ListTag<>(StringTag.class);
                path.forEach(key -> keys.add(new StringTag(key)));
                type.put("path", keys);
                type.putInt("type", Tag.id(list.getElementType()));
                types.add(type);
            }
            path.removeLast();
        }
    }

    /**
     * Puts the captured element types back on a copy of the user data; null user data stays null.
     * An entry whose path holds no empty list, or an unknown type, throws.
     */
    public static CompoundTag restore(final CompoundTag userData, final Tag listTypes) {
        if (userData == null || listTypes == null) {
            return userData;
        }
        if (!(listTypes instanceof final ListTag<?> entries) || !entries.isEmpty() && entries.getElementType() != CompoundTag.class) {
            throw new IllegalArgumentException("Invalid native item list types");
        }
        final CompoundTag restored = userData.copy();
        for (final Tag value : entries.getValue()) {
            final CompoundTag entry = (CompoundTag) value;
            if (!(entry.get("path") instanceof final ListTag<?> keys) || keys.isEmpty() || keys.getElementType() != StringTag.class
                || !(entry.get("type") instanceof final IntTag type) || Tag.type(type.asInt()) == null) {
                throw new IllegalArgumentException("Invalid native item list type");
            }
            Tag target = restored;
            for (final Tag key : keys.getValue()) {
                if (!(target instanceof final CompoundTag compound)) throw new IllegalArgumentException("Invalid native item list path");
                target = compound.get(((StringTag) key).getValue());
            }
            if (!(target instanceof final ListTag<?> list) || !list.isEmpty()) {
                throw new IllegalArgumentException("Native item list type names no empty list");
            }
            list.setElementType(Tag.type(type.asInt()));
        }
        return restored;
    }
}
