/*
 * Stand-in for the game's ListTag: NBT values in order; the binary form takes its element type from the first one,
 * so an empty list is written without a type.
 */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

public class ListTag extends ArrayList<Tag> implements Tag {

    @Override
    public byte getId() {
        return 9;
    }

    @Override
    public void write(final DataOutput output) throws IOException {
        output.writeByte(this.isEmpty() ? 0 : this.getFirst().getId());
        output.writeInt(this.size());
        for (final Tag tag : this) tag.write(output);
    }
}
