/*
 * Defines the wire messages that carry native block states for one dimension: a Reset that fixes
 * world height and the air state, Section payloads with a palette and packed data, single-block
 * Updates, Forget for a dropped chunk column, and a Dictionary that maps state ids to identifiers
 * and properties. TYPE reads and writes every variant behind the same two leading varints and a
 * kind byte, so the kind number chosen in write must match the case handled in read. Limits are
 * checked twice: the reader rejects oversized counts before it allocates, and the record
 * constructors recheck the values they are built from.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public sealed interface NativeBlockIdentifiers {
    String CHANNEL = "viabedrock:block_identifiers_v2";
    /**
     * Cap on the encoded size of one Dictionary message, checked both while reading and in the
     * Dictionary constructor through Name.encodedSize.
     */
    int MAX_DICTIONARY_BYTES = 256 * 1024;

    int dimension();

    /**
     * Only layers 0 and 1 pass, matching the two layer arrays that NativeBlockView allocates for
     * each chunk column.
     */
    static int layer(final int value) {
        if (value < 0 || value > 1) throw new IllegalArgumentException("Invalid native block layer");
        return value;
    }

    /**
     * Reads a varint byte length and then that many UTF-8 bytes; the length is checked against
     * 1024 and against the readable bytes before the string is read, and the decoded string must
     * then also fit the 256-char limit of checkText.
     */
    private static String text(final ByteBuf buffer) {
        final int length = Types.VAR_INT.readPrimitive(buffer);
        if (length < 0 || length > 1024 || length > buffer.readableBytes()) throw new IllegalArgumentException("Invalid native block text size");
        final String value = buffer.readCharSequence(length, StandardCharsets.UTF_8).toString();
        checkText(value);
        return value;
    }

    private static void checkText(final String value) {
        if (value.length() > 256) throw new IllegalArgumentException("Native block text exceeds limits");
    }

    /**
     * Wire size of a length-prefixed UTF-8 string, used by Name.encodedSize; for example
     * "minecraft:air" is 13 bytes, so this returns 1 + 13 = 14.
     */
    private static int textSize(final String value) {
        final int length = value.getBytes(StandardCharsets.UTF_8).length;
        return varIntSize(length) + length;
    }

    /**
     * Returns 1 below 128 and 2 otherwise; a two-byte varint holds values up to 16383, which
     * covers any string that passes checkText, because 256 chars encode to at most 768 UTF-8
     * bytes.
     */
    private static int varIntSize(final int value) {
        return value < 0x80 ? 1 : 2;
    }

    Type<NativeBlockIdentifiers> TYPE = new Type<>(NativeBlockIdentifiers.class) {
        @Override
        public NativeBlockIdentifiers read(final ByteBuf buffer) {
            // Every message opens with the varints 2 and 2193; any other pair is rejected before
            // the kind byte is read.
            if (Types.VAR_INT.readPrimitive(buffer) != 2 || Types.VAR_INT.readPrimitive(buffer) != 2193) throw new IllegalArgumentException("Unsupported native block identity message");
            final int kind = buffer.readUnsignedByte();
            final int dimension = Types.VAR_INT.readPrimitive(buffer);
            return switch (kind) {
                // Reset fields arrive as minY, height and air state in that order, as write emits
                // them.
                case 0 -> new Reset(dimension, buffer.readInt(), buffer.readInt(), buffer.readInt());
                case 1 -> {
                    final int x = buffer.readInt(), y = buffer.readInt(), z = buffer.readInt();
                    final int layer = NativeBlockIdentifiers.layer(buffer.readUnsignedByte());
                    final int paletteCount = Types.VAR_INT.readPrimitive(buffer);
                    // Palette must hold 1 to 4096 entries and data at most 768 longs; both counts
                    // are checked before the arrays are allocated, so a bad count cannot force a
                    // large allocation.
                    if (paletteCount <= 0 || paletteCount > 4096) throw new IllegalArgumentException("Invalid native block palette count");
                    final int[] palette = new int[paletteCount];
                    for (int i = 0; i < palette.length; i++) palette[i] = buffer.readInt();
                    final int dataCount = Types.VAR_INT.readPrimitive(buffer);
                    if (dataCount < 0 || dataCount > 768) throw new IllegalArgumentException("Invalid native block data size");
                    final long[] data = new long[dataCount];
                    for (int i = 0; i < data.length; i++) data[i] = buffer.readLong();
                    yield new Section(dimension, x, y, z, layer, new NativeBlockSection(palette, data));
                }
                // Arguments are evaluated left to right, so the three coordinates are read before
                // the layer byte and the state, matching write.
                case 2 -> new Update(dimension, new BlockPosition(buffer.readInt(), buffer.readInt(), buffer.readInt()), NativeBlockIdentifiers.layer(buffer.readUnsignedByte()), buffer.readInt());
                case 3 -> new Forget(dimension, buffer.readInt(), buffer.readInt());
                case 4 -> {
                    final int count = Types.VAR_INT.readPrimitive(buffer);
                    if (count < 0 || count > 256) throw new IllegalArgumentException("Invalid native block dictionary size");
                    final List<Name> names = new ArrayList<>();
                    // start marks where the entries begin so the consumed bytes can be compared
                    // with MAX_DICTIONARY_BYTES after each entry, stopping an oversized dictionary
                    // partway through rather than after decoding all of it.
                    final int start = buffer.readerIndex();
                    for (int i = 0; i < count; i++) {
                        final int state = buffer.readInt();
                        final String identifier = NativeBlockIdentifiers.text(buffer);
                        final int properties = Types.VAR_INT.readPrimitive(buffer);
                        if (properties < 0 || properties > 64) throw new IllegalArgumentException("Invalid native block property count");
                        final Map<String, String> values = new HashMap<>();
                        for (int property = 0; property < properties; property++) {
                            final String key = NativeBlockIdentifiers.text(buffer);
                            // put returns the earlier value for a repeated key, so a key that
                            // appears twice in one entry fails the whole message.
                            if (values.put(key, NativeBlockIdentifiers.text(buffer)) != null) throw new IllegalArgumentException("Duplicate native block property");
                        }
                        names.add(new Name(state, identifier, values));
                        if (buffer.readerIndex() - start > MAX_DICTIONARY_BYTES) throw new IllegalArgumentException("Native block dictionary exceeds its byte limit");
                    }
                    yield new Dictionary(dimension, names);
                }
                default -> throw new IllegalArgumentException("Unknown native block identity message");
            };
        }

        @Override
        public void write(final ByteBuf buffer, final NativeBlockIdentifiers value) {
            Types.VAR_INT.writePrimitive(buffer, 2);
            Types.VAR_INT.writePrimitive(buffer, 2193);
            // Kind byte is 0 for Reset, 1 for Section, 2 for Update, 3 for Forget and 4 otherwise,
            // which among the sealed variants leaves only Dictionary.
            buffer.writeByte(value instanceof Reset ? 0 : value instanceof Section ? 1 : value instanceof Update ? 2 : value instanceof Forget ? 3 : 4);
            Types.VAR_INT.writePrimitive(buffer, value.dimension());
            if (value instanceof Reset reset) {
                buffer.writeInt(reset.minY()).writeInt(reset.height()).writeInt(reset.air());
            } else if (value instanceof Section section) {
                buffer.writeInt(section.chunkX()).writeInt(section.sectionY()).writeInt(section.chunkZ());
                buffer.writeByte(section.layer());
                final int[] palette = section.blocks().palette();
                Types.VAR_INT.writePrimitive(buffer, palette.length);
                for (final int state : palette) buffer.writeInt(state);
                final long[] data = section.blocks().data();
                Types.VAR_INT.writePrimitive(buffer, data.length);
                for (final long word : data) buffer.writeLong(word);
            } else if (value instanceof Update update) {
                buffer.writeInt(update.position().x()).writeInt(update.position().y()).writeInt(update.position().z());
                buffer.writeByte(update.layer());
                buffer.writeInt(update.state());
            } else if (value instanceof Forget forget) {
                buffer.writeInt(forget.chunkX()).writeInt(forget.chunkZ());
            } else if (value instanceof Dictionary dictionary) {
                Types.VAR_INT.writePrimitive(buffer, dictionary.names().size());
                for (final Name name : dictionary.names()) {
                    buffer.writeInt(name.state());
                    Types.STRING.write(buffer, name.identifier());
                    Types.VAR_INT.writePrimitive(buffer, name.properties().size());
                    for (final Map.Entry<String, String> property : name.properties().entrySet()) {
                        Types.STRING.write(buffer, property.getKey());
                        Types.STRING.write(buffer, property.getValue());
                    }
                }
            }
        }
    };

    record Reset(int dimension, int minY, int height, int air) implements NativeBlockIdentifiers {
        public Reset {
            // Bounds must be whole 16-block sections: minY a multiple of 16, height 16 to 4096 in
            // steps of 16, and minY + height, summed as a long, no larger than Integer.MAX_VALUE.
            // For example, minY -64 with height 384 passes and spans 24 sections.
            if ((minY & 15) != 0 || height <= 0 || height > 4096 || (height & 15) != 0 || (long) minY + height > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Invalid native block world height");
            }
        }
    }

    record Section(int dimension, int chunkX, int sectionY, int chunkZ, int layer, NativeBlockSection blocks) implements NativeBlockIdentifiers {
        public Section {
            NativeBlockIdentifiers.layer(layer);
            Objects.requireNonNull(blocks);
        }
    }

    record Update(int dimension, BlockPosition position, int layer, int state) implements NativeBlockIdentifiers {
        public Update {
            NativeBlockIdentifiers.layer(layer);
            Objects.requireNonNull(position);
        }
    }

    record Name(int state, String identifier, Map<String, String> properties) {
        public Name {
            checkText(identifier);
            // The map is copied into an immutable one before the size and text checks, so later
            // changes to the caller's map cannot affect this name.
            properties = Map.copyOf(properties);
            if (properties.size() > 64) throw new IllegalArgumentException("Native block properties exceed limits");
            properties.forEach((key, value) -> {
                checkText(key);
                checkText(value);
            });
        }

        /**
         * Counts 4 bytes for the state int, the length-prefixed identifier, a varint property
         * count, then each key and value; "minecraft:stone" with no properties gives 4 + 16 + 1 =
         * 21.
         */
        public int encodedSize() {
            int size = 4 + NativeBlockIdentifiers.textSize(identifier) + NativeBlockIdentifiers.varIntSize(properties.size());
            for (final Map.Entry<String, String> property : properties.entrySet()) size += NativeBlockIdentifiers.textSize(property.getKey()) + NativeBlockIdentifiers.textSize(property.getValue());
            return size;
        }
    }

    record Dictionary(int dimension, List<Name> names) implements NativeBlockIdentifiers {
        public Dictionary {
            names = List.copyOf(names);
            if (names.size() > 256) throw new IllegalArgumentException("Native block dictionary exceeds limits");
            // The summed encodedSize of all names must stay within MAX_DICTIONARY_BYTES, the same
            // cap the reader applies to the bytes it consumes.
            if (names.stream().mapToInt(Name::encodedSize).sum() > MAX_DICTIONARY_BYTES) throw new IllegalArgumentException("Native block dictionary exceeds its byte limit");
        }
    }

    /**
     * Tells a view to drop the chunk column at chunkX, chunkZ in its dimension.
     */
    record Forget(int dimension, int chunkX, int chunkZ) implements NativeBlockIdentifiers {
    }
}
