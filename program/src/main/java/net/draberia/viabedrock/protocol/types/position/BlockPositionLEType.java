/*
 * Reads and writes a block position as three consecutive little-endian ints, x then y then z,
 * handing each coordinate to BedrockTypes.INT_LE.
 */
package net.draberia.viabedrock.protocol.types.position;

import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * Posicion de bloque como tres int LE seguidos: x, y, z.
 */
public class BlockPositionLEType extends Type<BlockPosition> {

    public BlockPositionLEType() {
        super("BlockPositionLE", BlockPosition.class);
    }

    @Override
    public BlockPosition read(final ByteBuf buffer) {
        // Each read takes the next four bytes, so the x, y, z order here fixes the wire layout.
        final int x = BedrockTypes.INT_LE.readPrimitive(buffer);
        final int y = BedrockTypes.INT_LE.readPrimitive(buffer);
        final int z = BedrockTypes.INT_LE.readPrimitive(buffer);
        return new BlockPosition(x, y, z);
    }

    @Override
    public void write(final ByteBuf buffer, final BlockPosition value) {
        // Writes in the same x, y, z order that read expects, so a written position reads back
        // unchanged.
        BedrockTypes.INT_LE.writePrimitive(buffer, value.x());
        BedrockTypes.INT_LE.writePrimitive(buffer, value.y());
        BedrockTypes.INT_LE.writePrimitive(buffer, value.z());
    }

}
