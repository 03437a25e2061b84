/*
 * Keeps a per-world map of native block states and answers name lookups for block positions. A
 * Reset message starts a world with its dimension, minimum Y and height, and drops all earlier
 * data; until one arrives, and for any other dimension, the other messages are ignored. Section
 * messages store a section in a chunk's column, Update patches one block in a stored section,
 * Dictionary maps state ids to identifiers, and Forget drops a chunk; block then resolves a
 * position through the column and the dictionary.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.minecraft.BlockPosition;

import java.util.HashMap;
import java.util.Map;

public final class NativeBlockView {

    private final Map<Long, NativeBlockSection[]> chunks = new HashMap<>();
    private final Map<Integer, String> names = new HashMap<>();
    private NativeBlockIdentifiers.Reset world;

    public void clear() {
        this.chunks.clear();
        this.names.clear();
        this.world = null;
    }

    public boolean ready() {
        return this.world != null;
    }

    public void accept(final NativeBlockIdentifiers message) {
        if (message instanceof NativeBlockIdentifiers.Reset reset) {
            this.clear();
            this.world = reset;
            return;
        }
        if (this.world == null || message.dimension() != this.world.dimension()) {
            return;
        }

        if (message instanceof NativeBlockIdentifiers.Section section) {
            // The section's Y is shifted so the lowest section is index 0: with minY -64, minY >>
            // 4 is -4, so sectionY -4 gives 0, and a height of 384 allows indices 0 to 23.
            final long index = (long) section.sectionY() - (this.world.minY() >> 4);
            if (index < 0 || index >= (this.world.height() >> 4)) {
                throw new IllegalArgumentException("Native section lies outside the world");
            }

            final long key = key(section.chunkX(), section.chunkZ());
            // At most 8192 distinct chunks are held; storing into a chunk that is already present
            // is always allowed.
            if (!this.chunks.containsKey(key) && this.chunks.size() >= 8192) {
                throw new IllegalArgumentException("Native block view exceeds its chunk limit");
            }
            // A column gets one slot per 16 blocks of height on first use, and each empty slot
            // stays null until a section arrives.
            this.chunks.computeIfAbsent(key, ignored -> new NativeBlockSection[this.world.height() >> 4])[(int) index] = section.blocks();
        } else if (message instanceof NativeBlockIdentifiers.Update update) {
            final BlockPosition position = update.position();
            final NativeBlockSection[] sections = this.chunks.get(key(position.x() >> 4, position.z() >> 4));
            final int section = this.sectionIndex(position.y());
            // An update for an absent chunk, an out-of-range Y or an empty slot is dropped, so
            // updates never create sections.
            if (sections != null && section >= 0 && section < sections.length && sections[section] != null) {
                sections[section] = sections[section].with(NativeBlockSection.index(position.x(), position.y(), position.z()), update.state());
            }
        } else if (message instanceof NativeBlockIdentifiers.Dictionary dictionary) {
            for (final NativeBlockIdentifiers.Name name : dictionary.names()) {
                // At most one million distinct state ids are held; replacing an existing id is
                // always allowed. Names stored before the throw stay in the map.
                if (!this.names.containsKey(name.state()) && this.names.size() >= 1000000) {
                    throw new IllegalArgumentException("Native block dictionary exceeds its state limit");
                }
                this.names.put(name.state(), name.identifier());
            }
        } else if (message instanceof NativeBlockIdentifiers.Forget forget) {
            this.chunks.remove(key(forget.chunkX(), forget.chunkZ()));
        }
    }

    /**
     * Returns null before any Reset, "minecraft:air" for an absent chunk, empty slot or Y outside
     * the world, and null when the state has no name or an empty name.
     */
    public String block(final int x, final int y, final int z) {
        if (this.world == null) {
            return null;
        }
        final NativeBlockSection[] sections = this.chunks.get(key(x >> 4, z >> 4));
        final int section = this.sectionIndex(y);
        if (sections == null || section < 0 || section >= sections.length || sections[section] == null) {
            return "minecraft:air";
        }
        final String name = this.names.get(sections[section].state(NativeBlockSection.index(x, y, z)));
        return name == null || name.isEmpty() ? null : name;
    }

    private int sectionIndex(final int y) {
        // The subtraction is done in long so extreme y values cannot wrap: with minY -64 and
        // height 384, y = 319 gives offset 383 and section 23, while y = 320 gives offset 384 and
        // -1.
        final long offset = (long) y - this.world.minY();
        return offset < 0 || offset >= this.world.height() ? -1 : (int) (offset >> 4);
    }

    private static long key(final int x, final int z) {
        // x fills the high 32 bits and z is masked to the low 32 so a negative z does not
        // sign-extend over x: x = 1, z = -1 gives 0x00000001FFFFFFFF.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
