/*
 * Stand-in for the game's ByteTag: a byte NBT value.
 */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ByteTag(byte value) implements Tag {

    public byte byteValue() {
        return this.value;
    }

    @Override
    public byte getId() {
        return 1;
    }

    @Override
    public void write(final DataOutput output) throws IOException {
        output.writeByte(this.value);
    }
}
