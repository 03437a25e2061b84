/*
 * Stand-in for the game's NbtIo: writes a compound as an unnamed root tag in the binary NBT format.
 */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class NbtIo {

    private NbtIo() {
    }

    public static void write(final CompoundTag tag, final DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        output.writeUTF("");
        tag.write(output);
    }
}
