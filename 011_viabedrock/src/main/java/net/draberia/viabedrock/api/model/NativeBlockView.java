/*
 * Keeps a local copy of native block states built from NativeBlockIdentifiers messages and answers
 * lookups by world position. A Reset must arrive first: it clears all state and fixes the
 * dimension, height and air state, and later messages are applied only when they name that same
 * dimension. Sections are stored per chunk column in two layers, Updates change single blocks in
 * loaded columns, Forget drops a column, and Dictionary messages merge the state names that
 * state() uses to turn a stored id into a Name.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.minecraft.BlockPosition;

import java.util.HashMap;
import java.util.Map;

public final class NativeBlockView {
    /**
     * Chunk columns keyed by key(x, z); each value holds two layers of height/16 sections, with
     * null for sections never sent.
     */
    private final Map<Long, NativeBlockSection[][]> chunks = new HashMap<>();
    private NativeBlockIdentifiers.Reset world;
    private NativeBlockIdentifiers.Name air;
    private final Map<Integer, NativeBlockIdentifiers.Name> names = new HashMap<>();
    /**
     * Running total of Name.encodedSize over names, kept so each Dictionary merge can be checked
     * without summing again.
     */
    private int dictionaryBytes;

    public void clear() {
        this.chunks.clear();
        this.names.clear();
        this.world = null;
        this.air = null;
        this.dictionaryBytes = 0;
    }

    public boolean ready() {
        return this.world != null;
    }

    public void accept(final NativeBlockIdentifiers message) {
        if (message instanceof NativeBlockIdentifiers.Reset reset) {
            this.clear();
            this.world = reset;
            // The air name is built here so empty or unsent sections resolve to a name even before
            // any Dictionary arrives.
            this.air = new NativeBlockIdentifiers.Name(reset.air(), "minecraft:air", Map.of());
        } else if (this.world != null && message.dimension() == this.world.dimension()) {
            if (message instanceof NativeBlockIdentifiers.Section section) {
                // Index is the offset from the lowest section, computed as a long; with minY -64
                // the lowest section is -4, so sectionY -4 maps to 0 and sectionY 19 maps to 23,
                // the last of 24.
                final long index = (long) section.sectionY() - (this.world.minY() >> 4);
                if (index < 0 || index >= this.world.height() >> 4) throw new IllegalArgumentException("Native section lies outside the world");
                final long key = key(section.chunkX(), section.chunkZ());
                // New columns are refused once 8192 are held; replacing a section in a column
                // already held is still allowed.
                if (!this.chunks.containsKey(key) && this.chunks.size() >= 8192) throw new IllegalArgumentException("Native block view exceeds its chunk limit");
                this.chunks.computeIfAbsent(key, ignored -> new NativeBlockSection[2][this.world.height() >> 4])
                        [section.layer()][(int) index] = section.blocks();
            } else if (message instanceof NativeBlockIdentifiers.Update update) {
                final BlockPosition position = update.position();
                final NativeBlockSection[][] layers = this.chunks.get(key(position.x() >> 4, position.z() >> 4));
                final int index = this.sectionIndex(position.y());
                // Updates to columns never sent or already forgotten, or to heights outside the
                // world, are dropped without an error.
                if (layers != null && index >= 0 && index < layers[update.layer()].length) {
                    final NativeBlockSection[] sections = layers[update.layer()];
                    // A missing section is treated as all air: a one-entry palette holding the
                    // world's air state and no data words.
                    final NativeBlockSection previous = sections[index] != null ? sections[index] : new NativeBlockSection(new int[]{this.world.air()}, new long[0]);
                    sections[index] = previous.with(NativeBlockSection.index(position.x(), position.y(), position.z()), update.state());
                }
            } else if (message instanceof NativeBlockIdentifiers.Dictionary dictionary) {
                final Map<Integer, NativeBlockIdentifiers.Name> updates = new HashMap<>();
                // Repeated states within one message collapse here, so the last name given for a
                // state wins.
                for (final NativeBlockIdentifiers.Name name : dictionary.names()) updates.put(name.state(), name);
                // Check the merged dictionary against the retained limits before applying it.
                int bytes = 0;
                int newNames = 0;
                for (final NativeBlockIdentifiers.Name name : updates.values()) {
                    final NativeBlockIdentifiers.Name previous = this.names.get(name.state());
                    // Only the change in size is added: a new state adds its full encodedSize, and
                    // a replaced state adds the difference, so replacing a 21-byte name with a
                    // 25-byte one adds 4.
                    bytes += name.encodedSize() - (previous == null ? 0 : previous.encodedSize());
                    if (previous == null) ++newNames;
                }
                bytes += this.dictionaryBytes;
                final int totalNames = this.names.size() + newNames;
                // Nothing is stored until both limits pass, so a rejected Dictionary leaves names
                // and dictionaryBytes unchanged.
                if (totalNames > 1_000_000 || bytes > 64 * 1024 * 1024) throw new IllegalArgumentException("Native block dictionary exceeds its retained limits");
                this.names.putAll(updates);
                this.dictionaryBytes = bytes;
            } else if (message instanceof NativeBlockIdentifiers.Forget forget) {
                this.chunks.remove(key(forget.chunkX(), forget.chunkZ()));
            }
        }
    }

    public String block(final int x, final int y, final int z) {
        final NativeBlockIdentifiers.Name state = this.state(x, y, z, 0);
        // Looks only at layer 0 and returns null when no name is recorded for the state or its
        // identifier is empty.
        return state == null || state.identifier().isEmpty() ? null : state.identifier();
    }

    public NativeBlockIdentifiers.Name state(final int x, final int y, final int z, final int layer) {
        NativeBlockIdentifiers.layer(layer);
        // Before any Reset there is no world, so every lookup yields null rather than air.
        if (this.world == null) return null;
        final NativeBlockSection[][] layers = this.chunks.get(key(x >> 4, z >> 4));
        final int index = this.sectionIndex(y);
        // Unloaded columns, heights outside the world and unsent sections all resolve to the air
        // name.
        if (layers == null || index < 0 || index >= layers[layer].length || layers[layer][index] == null) return this.air;
        final int state = layers[layer][index].state(NativeBlockSection.index(x, y, z));
        // An id equal to the world's air id also yields the air name; any other id without a
        // dictionary entry yields null.
        return state == this.world.air() ? this.air : this.names.get(state);
    }

    private int sectionIndex(final int y) {
        // The offset is computed as a long so extreme y values cannot overflow; with minY -64 and
        // height 384, y -60 gives section 0 and y 320 gives -1.
        final long offset = (long) y - this.world.minY();
        return offset < 0 || offset >= this.world.height() ? -1 : (int) (offset >> 4);
    }

    private static long key(final int x, final int z) {
        // Packs x into the high 32 bits and z, masked to unsigned, into the low 32, so a negative
        // z cannot spill into x; x 1 with z -1 gives 0x00000001FFFFFFFF.
        return ((long) x << 32) | (z & 4294967295L);
    }
}
