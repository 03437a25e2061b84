/*
 * Stand-in for the NBT library's Tag: a value of the binary NBT format, read by its type id.
 */
package com.viaversion.nbt.tag;

import java.io.DataInput;
import java.io.IOException;
import com.viaversion.nbt.limiter.TagLimiter;

public interface Tag {

    Tag copy();

    /**
     * Reads the payload of a tag of the given type id; unknown ids fail.
     */
    static Tag read(final int id, final DataInput input, final TagLimiter limiter, final int depth) throws IOException {
        limiter.checkLevel(depth);
        return switch (id) {
            case 1 -> { limiter.countBytes(1); yield new ByteTag(input.readByte()); }
            case 2 -> { limiter.countBytes(2); yield new ShortTag(input.readShort()); }
            case 3 -> { limiter.countBytes(4); yield new IntTag(input.readInt()); }
            case 4 -> { limiter.countBytes(8); yield new LongTag(input.readLong()); }
            case 8 -> {
                final String value = input.readUTF();
                limiter.countBytes(2 + value.length());
                yield new StringTag(value);
            }
            case 9 -> ListTag.read(input, limiter, depth);
            case 10 -> CompoundTag.read(input, limiter, depth);
            // Float, double and the array types of the NBT format (ids 5, 6, 7, 11, 12) fail here
            // as unsupported, unlike the NBT library, which reads them.
            default -> throw new IOException("Unsupported NBT tag type " + id);
        };
    }

    static Class<? extends Tag> type(final int id) {
        return switch (id) {
            case 1 -> ByteTag.class;
            case 2 -> ShortTag.class;
            case 3 -> IntTag.class;
            case 4 -> LongTag.class;
            case 8 -> StringTag.class;
            case 9 -> ListTag.class;
            case 10 -> CompoundTag.class;
            default -> null;
        };
    }

    static int id(final Class<? extends Tag> type) {
        for (int id = 1; id <= 10; id++) {
            if (type(id) == type) return id;
        }
        return 0;
    }
}
