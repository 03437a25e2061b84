/*
 * Stand-in for the game's ShortTag: a short NBT value.
 */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ShortTag(short value) implements Tag {

    @Override
    public byte getId() {
        return 2;
    }

    @Override
    public void write(final DataOutput output) throws IOException {
        output.writeShort(this.value);
    }
}
