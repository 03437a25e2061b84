package com.viaversion.viaversion.api.data;

import com.viaversion.nbt.tag.ByteArrayTag;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.libs.fastutil.ints.IntOpenHashSet;
import com.viaversion.viaversion.libs.fastutil.ints.IntSet;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.function.IntConsumer;

/**
 * Decodes id ranges stored in an NBT byte array as varint pairs: the offset of the range start from the
 * previous range's end, followed by the range length.
 */
public final class IdRanges {

    public static IntSet decode(final ByteArrayTag rangesTag) {
        final IntSet ids = new IntOpenHashSet();
        forEachId(rangesTag, ids::add);
        return ids;
    }

    /**
     * The second varint of a pair is an inclusive length, so a range covers length + 1 ids.
     * Example: pairs (2,1) then (0,0) give ids 2..3, then id 4 counted from prevEnd 4. An empty
     * array yields no ids.
     */
    public static void forEachId(final ByteArrayTag rangesTag, final IntConsumer consumer) {
        final ByteBuf buf = Unpooled.wrappedBuffer(rangesTag.getValue());
        int prevEnd = 0;
        while (buf.isReadable()) {
            // The offset is counted from one past the previous range's end, not from the end
            // itself.
            final int start = prevEnd + Types.VAR_INT.readPrimitive(buf);
            final int end = start + Types.VAR_INT.readPrimitive(buf);
            for (int id = start; id <= end; id++) {
                consumer.accept(id);
            }
            prevEnd = end + 1;
        }
    }
}
