/*
 * Stand-in for the game's LongTag: one long in NBT.
 */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record LongTag(long longValue) implements Tag {

    @Override
    public byte getId() {
        return 4;
    }

    @Override
    public void write(final DataOutput output) throws IOException {
        output.writeLong(this.longValue);
    }

    @Override
    public Tag copy() {
        return this;
    }
}
