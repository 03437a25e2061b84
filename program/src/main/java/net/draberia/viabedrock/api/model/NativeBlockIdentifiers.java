/*
 * A sealed family of block-identity messages, each tagged with a dimension. Reset sets the world
 * height range, Section carries a palette and packed data for one section, Update sets one block
 * state, Forget drops a chunk column, and Dictionary maps state ids to identifier strings. The
 * Type writes VarInt 1 and VarInt 2193, then a kind byte from 0 to 4 in that order, then the
 * VarInt dimension and the fields of that kind. read mirrors this and bounds every count before
 * allocating, and the record constructors add further limits.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

public sealed interface NativeBlockIdentifiers permits NativeBlockIdentifiers.Reset, NativeBlockIdentifiers.Section, NativeBlockIdentifiers.Update, NativeBlockIdentifiers.Forget, NativeBlockIdentifiers.Dictionary {

    String CHANNEL = "viabedrock:block_identifiers";
    Type<NativeBlockIdentifiers> TYPE = new Type<>(NativeBlockIdentifiers.class) {
        @Override
        public NativeBlockIdentifiers read(final ByteBuf buffer) {
            // Both header values must match, and the second is read only if the first does.
            if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2193) {
                throw new IllegalArgumentException("Unsupported native block identity message");
            }
            // The kind byte picks the record and must agree with the kind chosen in write.
            final int kind = buffer.readUnsignedByte();
            final int dimension = Types.VAR_INT.readPrimitive(buffer);
            return switch (kind) {
                // minY is read before height, and the Reset constructor rejects out-of-range
                // values.
                case 0 -> new Reset(dimension, buffer.readInt(), buffer.readInt());
                case 1 -> {
                    final int x = buffer.readInt();
                    final int y = buffer.readInt();
                    final int z = buffer.readInt();
                    final int count = Types.VAR_INT.readPrimitive(buffer);
                    // Counts are checked before the array is created, so a corrupt count cannot
                    // force a large allocation.
                    if (count <= 0 || count > 4096) {
                        throw new IllegalArgumentException("Invalid native block palette count");
                    }
                    final int[] palette = new int[count];
                    for (int index = 0; index < palette.length; index++) palette[index] = buffer.readInt();
                    final int length = Types.VAR_INT.readPrimitive(buffer);
                    // An empty data array is accepted, while lengths above 768 longs are rejected.
                    if (length < 0 || length > 768) {
                        throw new IllegalArgumentException("Invalid native block data size");
                    }
                    final long[] data = new long[length];
                    for (int index = 0; index < data.length; index++) data[index] = buffer.readLong();
                    yield new Section(dimension, x, y, z, new NativeBlockSection(palette, data));
                }
                // Arguments run left to right, giving x, y, z and then the state, as in write.
                case 2 -> new Update(dimension, new BlockPosition(buffer.readInt(), buffer.readInt(), buffer.readInt()), buffer.readInt());
                case 3 -> new Forget(dimension, buffer.readInt(), buffer.readInt());
                case 4 -> {
                    final int count = Types.VAR_INT.readPrimitive(buffer);
                    // The limit of 256 entries matches the one the Dictionary constructor
                    // enforces.
                    if (count < 0 || count > 256) throw new IllegalArgumentException("Invalid native block dictionary size");
                    final List<Name> names = new ArrayList<>();
                    // Each Name rejects identifiers longer than 256 characters as it is built.
                    for (int index = 0; index < count; index++) names.add(new Name(buffer.readInt(), Types.STRING.read(buffer)));
                    yield new Dictionary(dimension, names);
                }
                default -> throw new IllegalArgumentException("Unknown native block identity message");
            };
        }

        @Override
        public void write(final ByteBuf buffer, final NativeBlockIdentifiers value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2193);
            // Because the interface is sealed over five records, a value that is none of the first
            // four is a Dictionary and gets kind 4.
            buffer.writeByte(value instanceof Reset ? 0 : value instanceof Section ? 1 : value instanceof Update ? 2 : value instanceof Forget ? 3 : 4);
            Types.VAR_INT.writePrimitive(buffer, value.dimension());
            if (value instanceof final Reset reset) {
                buffer.writeInt(reset.minY()).writeInt(reset.height());
            } else if (value instanceof final Section section) {
                buffer.writeInt(section.chunkX()).writeInt(section.sectionY()).writeInt(section.chunkZ());
                final int[] palette = section.blocks().palette();
                // Palette and data are each prefixed by their VarInt length, the same layout read
                // checks against its bounds.
                Types.VAR_INT.writePrimitive(buffer, palette.length);
                for (final int state : palette) buffer.writeInt(state);
                final long[] data = section.blocks().data();
                Types.VAR_INT.writePrimitive(buffer, data.length);
                for (final long word : data) buffer.writeLong(word);
            } else if (value instanceof final Update update) {
                buffer.writeInt(update.position().x()).writeInt(update.position().y()).writeInt(update.position().z());
                buffer.writeInt(update.state());
            } else if (value instanceof final Forget forget) {
                buffer.writeInt(forget.chunkX()).writeInt(forget.chunkZ());
            } else if (value instanceof final Dictionary dictionary) {
                Types.VAR_INT.writePrimitive(buffer, dictionary.names().size());
                for (final Name name : dictionary.names()) {
                    buffer.writeInt(name.state());
                    Types.STRING.write(buffer, name.identifier());
                }
            }
        }
    };

    int dimension();

    record Reset(int dimension, int minY, int height) implements NativeBlockIdentifiers {
        public Reset {
            // minY must be a multiple of 16, height a multiple of 16 from 16 to 4096, and the sum
            // is computed in long so it cannot wrap. Example: minY -64 with height 384 passes,
            // while minY -60 fails.
            if ((minY & 15) != 0 || height <= 0 || height > 4096 || (height & 15) != 0 || (long) minY + height > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Invalid native block world height");
            }
        }
    }

    record Section(int dimension, int chunkX, int sectionY, int chunkZ, NativeBlockSection blocks) implements NativeBlockIdentifiers {}

    record Update(int dimension, BlockPosition position, int state) implements NativeBlockIdentifiers {}

    record Dictionary(int dimension, List<Name> names) implements NativeBlockIdentifiers {
        public Dictionary {
            // The copy is unmodifiable and rejects null elements, and the size is checked on the
            // copy.
            names = List.copyOf(names);
            if (names.size() > 256) throw new IllegalArgumentException("Native block dictionary exceeds limits");
        }
    }

    record Name(int state, String identifier) {
        public Name {
            // A null identifier fails here with a NullPointerException from length().
            if (identifier.length() > 256) throw new IllegalArgumentException("Native block identifier exceeds limits");
        }
    }

    record Forget(int dimension, int chunkX, int chunkZ) implements NativeBlockIdentifiers {}
}
