/*
 * Stand-in for the game's Tag: one NBT value, written in the NBT binary form by its type id.
 */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {

    byte getId();

    void write(DataOutput output) throws IOException;
}
