/*
 * Stand-in for the game's NBT Tag: a value with its type id that writes itself in the binary NBT format.
 */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {

    byte getId();

    void write(DataOutput output) throws IOException;

    Tag copy();
}
