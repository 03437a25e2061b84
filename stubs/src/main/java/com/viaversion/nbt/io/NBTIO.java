/*
 * Stand-in for the NBT library's NBTIO: reads one tag in the NBT binary form, within a limiter.
 */
package com.viaversion.nbt.io;

import com.viaversion.nbt.limiter.TagLimiter;
import com.viaversion.nbt.tag.ByteTag;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.LongTag;
import com.viaversion.nbt.tag.ShortTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;
import java.io.DataInput;
import java.io.IOException;
import java.util.Map;

public final class NBTIO {

    /**
     * The element class of a list by its element type id; an empty list of type 0 holds any tag.
     */
    private static final Map<Integer, Class<? extends Tag>> TYPES = Map.of(1, ByteTag.class, 2, ShortTag.class, 3, IntTag.class,
        4, LongTag.class, 8, StringTag.class, 9, ListTag.class, 10, CompoundTag.class);

    private NBTIO() {
    }

    /**
     * A named root carries a name after its type id, which is read and dropped.
     */
    public static <T extends Tag> T readTag(final DataInput input, final TagLimiter limiter, final boolean named, final Class<T> type) throws IOException {
        final int id = input.readByte();
        if (named) input.readUTF();
        final Tag tag = read(input, id, limiter, 0);
        if (!type.isInstance(tag)) throw new IOException("Root tag is not a " + type.getSimpleName());
        return type.cast(tag);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Tag read(final DataInput input, final int id, final TagLimiter limiter, final int level) throws IOException {
        limiter.checkLevel(level);
        switch (id) {
            case 1 -> {
                limiter.countBytes(1);
                return new ByteTag(input.readByte());
            }
            case 2 -> {
                limiter.countBytes(2);
                return new ShortTag(input.readShort());
            }
            case 3 -> {
                limiter.countBytes(4);
                return new IntTag(input.readInt());
            }
            case 4 -> {
                limiter.countBytes(8);
                return new LongTag(input.readLong());
            }
            case 8 -> {
                final String value = input.readUTF();
                limiter.countBytes(2 + value.length());
                return new StringTag(value);
            }
            case 9 -> {
                final int element = input.readByte();
                final int size = input.readInt();
                limiter.countBytes(5);
                if (size < 0 || size > 0 && element == 0) throw new IOException("Invalid NBT list");
                final ListTag list = new ListTag(TYPES.getOrDefault(element, Tag.class));
                for (int index = 0; index < size; index++) list.add(read(input, element, limiter, level + 1));
                return list;
            }
            case 10 -> {
                final CompoundTag compound = new CompoundTag();
                for (int child = input.readByte(); child != 0; child = input.readByte()) {
                    final String name = input.readUTF();
                    limiter.countBytes(3 + name.length());
                    compound.put(name, read(input, child, limiter, level + 1));
                }
                return compound;
            }
            default -> throw new IOException("Unsupported tag type " + id);
        }
    }
}
