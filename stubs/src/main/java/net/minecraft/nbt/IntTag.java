/*
 * Stand-in for the game's IntTag: one int in NBT.
 */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record IntTag(int intValue) implements Tag {

    public static IntTag valueOf(final int value) {
        // The game caches small values; this always allocates.
        return new IntTag(value);
    }

    @Override
    public byte getId() {
        return 3;
    }

    @Override
    public void write(final DataOutput output) throws IOException {
        output.writeInt(this.intValue);
    }

    @Override
    public Tag copy() {
        return this;
    }
}
