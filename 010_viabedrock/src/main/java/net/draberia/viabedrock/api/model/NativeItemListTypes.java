package net.draberia.viabedrock.api.model;

import com.viaversion.nbt.tag.ByteTag;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.LongTag;
import com.viaversion.nbt.tag.ShortTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The element types of the lists in item user data. A list keeps its type only while it holds elements, so the
 * types are stored beside the data and an empty list gets its type back on the way in.
 */
final class NativeItemListTypes {
    private static final List<Class<? extends Tag>> TYPES = List.of(ByteTag.class, ShortTag.class, IntTag.class, LongTag.class, StringTag.class, ListTag.class, CompoundTag.class);

    private NativeItemListTypes() {
    }

    /**
     * One entry a list of the compound tree: the keys leading to it and the index of its element type.
     */
    static ListTag<CompoundTag> capture(final CompoundTag data) {
        final ListTag<CompoundTag> types = new ListTag<>(CompoundTag.class);
        capture(data, new ArrayList<>(), types);
        return types;
    }

    private static void capture(final CompoundTag data, final List<String> path, final ListTag<CompoundTag> types) {
        for (final Map.Entry<String, Tag> entry : data.entrySet()) {
            path.add(entry.getKey());
            if (entry.getValue() instanceof final CompoundTag compound) {
                capture(compound, path, types);
            } else if (entry.getValue() instanceof final ListTag<?> list && TYPES.contains(list.getElementType())) {
                final CompoundTag type = new CompoundTag();
                final ListTag<StringTag> keys = new ListTag<>(StringTag.class);
                path.forEach(key -> keys.add(new StringTag(key)));
                type.put("path", keys);
                type.putInt("type", TYPES.indexOf(list.getElementType()));
                types.add(type);
            }
            path.removeLast();
        }
    }

    /**
     * Puts each recorded type on its list where that list is empty; an entry that names no list throws.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static CompoundTag restore(final CompoundTag data, final Tag types) {
        if (data == null || types == null) return data;
        if (!(types instanceof final ListTag<?> entries) || !entries.isEmpty() && entries.getElementType() != CompoundTag.class) {
            throw new IllegalArgumentException("Invalid item list types");
        }
        final CompoundTag restored = data.copy();
        for (final Tag element : entries.getValue()) {
            final CompoundTag entry = (CompoundTag) element;
            if (!(entry.get("path") instanceof final ListTag<?> keys) || keys.isEmpty() || !(entry.get("type") instanceof final IntTag type)) {
                throw new IllegalArgumentException("Invalid item list type");
            }
            CompoundTag parent = restored;
            for (int index = 0; index < keys.getValue().size() - 1; index++) {
                parent = parent.getCompoundTag(((StringTag) keys.getValue().get(index)).getValue());
                if (parent == null) throw new IllegalArgumentException("Item list type names no list");
            }
            final String key = ((StringTag) keys.getValue().getLast()).getValue();
            if (!(parent.get(key) instanceof final ListTag<?> list)) throw new IllegalArgumentException("Item list type names no list");
            if (list.isEmpty()) parent.put(key, new ListTag(TYPES.get(type.asInt())));
        }
        return restored;
    }
}
