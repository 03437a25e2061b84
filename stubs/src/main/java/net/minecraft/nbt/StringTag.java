/*
 * Stand-in for the game's StringTag: one string in NBT.
 */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record StringTag(String value) implements Tag {

    @Override
    public byte getId() {
        return 8;
    }

    @Override
    public void write(final DataOutput output) throws IOException {
        output.writeUTF(this.value);
    }

    @Override
    public Tag copy() {
        return this;
    }
}
