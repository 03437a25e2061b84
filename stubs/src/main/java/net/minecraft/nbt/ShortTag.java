/*
 * Stand-in for the game's ShortTag: one short in NBT.
 */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ShortTag(short shortValue) implements Tag {

    @Override
    public byte getId() {
        return 2;
    }

    @Override
    public void write(final DataOutput output) throws IOException {
        output.writeShort(this.shortValue);
    }

    @Override
    public Tag copy() {
        return this;
    }
}
