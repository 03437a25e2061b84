/*
 * Stand-in for the game's IntTag: an int NBT value.
 */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record IntTag(int value) implements Tag {

    public int intValue() {
        return this.value;
    }

    @Override
    public byte getId() {
        return 3;
    }

    @Override
    public void write(final DataOutput output) throws IOException {
        output.writeInt(this.value);
    }
}
