/*
 * Stand-in for the game's ByteTag: one byte in NBT.
 */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ByteTag(byte byteValue) implements Tag {

    @Override
    public byte getId() {
        return 1;
    }

    @Override
    public void write(final DataOutput output) throws IOException {
        output.writeByte(this.byteValue);
    }

    @Override
    public Tag copy() {
        return this;
    }
}
