/*
 * Stand-in for the NBT library's NBTIO: reads one tag in the binary NBT format.
 */
package com.viaversion.nbt.io;

import java.io.DataInput;
import java.io.IOException;
import com.viaversion.nbt.limiter.TagLimiter;
import com.viaversion.nbt.tag.Tag;

public final class NBTIO {

    private NBTIO() {
    }

    /**
     * A named tag starts with its type id and name, an unnamed one with its type id only; the tag must be of the
     * expected class.
     */
    public static <T extends Tag> T readTag(final DataInput input, final TagLimiter limiter, final boolean named, final Class<T> expected) throws IOException {
        final int id = input.readByte();
        if (named) input.readUTF();
        final Tag tag = Tag.read(id, input, limiter, 0);
        if (!expected.isInstance(tag)) throw new IOException("Expected " + expected.getSimpleName());
        return expected.cast(tag);
    }
}
