/*
 * Stand-in for the game's LongTag: a long NBT value.
 */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record LongTag(long value) implements Tag {

    @Override
    public byte getId() {
        return 4;
    }

    @Override
    public void write(final DataOutput output) throws IOException {
        output.writeLong(this.value);
    }
}
