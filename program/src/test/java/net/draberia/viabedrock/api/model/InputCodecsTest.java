/*
 * Feeds hand-built headers of two VarInts into PlayerCorrection.TYPE and expects an
 * IllegalArgumentException in two cases: for a header whose second value it does not accept, and
 * for a body whose content it refuses.
 */
package net.draberia.viabedrock.api.model;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.junit.jupiter.api.Test;

class InputCodecsTest {

    /**
     * Writes the two header VarInts in order and returns the buffer unread, so callers can append
     * a body.
     */
    private static ByteBuf header(final int version, final int magic) {
        final ByteBuf buffer = Unpooled.buffer();
        Types.VAR_INT.writePrimitive(buffer, version);
        Types.VAR_INT.writePrimitive(buffer, magic);
        return buffer;
    }

    @Test
    void playerCorrectionRefusesOtherHeadersAndTeleportZero() {
        assertThrows(IllegalArgumentException.class, () -> PlayerCorrection.TYPE.read(header(1, 2194)));
        // After the accepted second value 2193, the body holds VarInts 1 and 0, VarLong 5 and a
        // false boolean, and it must still be refused.
        final ByteBuf zeroTeleport = header(1, 2193);
        Types.VAR_INT.writePrimitive(zeroTeleport, 1);
        Types.VAR_INT.writePrimitive(zeroTeleport, 0);
        Types.VAR_LONG.writePrimitive(zeroTeleport, 5L);
        zeroTeleport.writeBoolean(false);
        assertThrows(IllegalArgumentException.class, () -> PlayerCorrection.TYPE.read(zeroTeleport));
    }
}
