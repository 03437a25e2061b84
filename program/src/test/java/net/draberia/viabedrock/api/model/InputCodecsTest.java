package net.draberia.viabedrock.api.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.junit.jupiter.api.Test;

class InputCodecsTest {

    private static <T> T roundTrip(final Type<T> type, final T value) {
        final ByteBuf buffer = Unpooled.buffer();
        type.write(buffer, value);
        final T read = type.read(buffer);
        assertEquals(0, buffer.readableBytes());
        return read;
    }

    private static ByteBuf header(final int version, final int magic) {
        final ByteBuf buffer = Unpooled.buffer();
        Types.VAR_INT.writePrimitive(buffer, version);
        Types.VAR_INT.writePrimitive(buffer, magic);
        return buffer;
    }

    @Test
    void playerCorrectionRefusesOtherHeadersAndTeleportZero() {
        assertThrows(IllegalArgumentException.class, () -> PlayerCorrection.TYPE.read(header(2, 2193)));
        assertThrows(IllegalArgumentException.class, () -> PlayerCorrection.TYPE.read(header(1, 2194)));
        final ByteBuf zeroTeleport = header(1, 2193);
        Types.VAR_INT.writePrimitive(zeroTeleport, 1);
        Types.VAR_INT.writePrimitive(zeroTeleport, 0);
        Types.VAR_LONG.writePrimitive(zeroTeleport, 5L);
        zeroTeleport.writeBoolean(false);
        assertThrows(IllegalArgumentException.class, () -> PlayerCorrection.TYPE.read(zeroTeleport));
    }

    @Test
    void vehiclePredictionContextWithoutVehicleRoundTrips() {
        final VehiclePredictionContext dismounted = new VehiclePredictionContext(4L, null);
        assertEquals(dismounted, roundTrip(VehiclePredictionContext.TYPE, dismounted));
        assertThrows(IllegalArgumentException.class, () -> VehiclePredictionContext.TYPE.read(header(2, 2193)));
    }

    @Test
    void playerInputRefusesBitsAboveTheSevenKeys() {
        final ByteBuf buffer = header(1, 2193);
        buffer.writeByte(0x80);
        assertThrows(IllegalArgumentException.class, () -> PlayerInput.TYPE.read(buffer));
    }
}
