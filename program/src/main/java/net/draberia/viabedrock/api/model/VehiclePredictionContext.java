package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * What the server lets the client predict: the vehicle it may drive, or none. A higher epoch
 * replaces an older context.
 */
public record VehiclePredictionContext(long epoch, @Nullable Vehicle vehicle) {

    public static final String CHANNEL = "viabedrock:vehicle_prediction_context_v1";
    public static final Type<VehiclePredictionContext> TYPE = new Type<>(VehiclePredictionContext.class) {
        @Override
        public VehiclePredictionContext read(final ByteBuf buffer) {
            // Same header as the other input models: version 1, then 2193.
            if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2193) {
                throw new IllegalArgumentException("Unsupported vehicle prediction context");
            }
            final long epoch = Types.VAR_LONG.readPrimitive(buffer);
            if (!buffer.readBoolean()) return new VehiclePredictionContext(epoch, null);
            return new VehiclePredictionContext(epoch, new Vehicle(
                    Types.VAR_INT.readPrimitive(buffer),
                    new UUID(buffer.readLong(), buffer.readLong()),
                    Types.VAR_LONG.readPrimitive(buffer),
                    Types.VAR_LONG.readPrimitive(buffer),
                    new UUID(buffer.readLong(), buffer.readLong())
            ));
        }

        @Override
        public void write(final ByteBuf buffer, final VehiclePredictionContext value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2193);
            Types.VAR_LONG.writePrimitive(buffer, value.epoch);
            buffer.writeBoolean(value.vehicle != null);
            if (value.vehicle == null) return;
            Types.VAR_INT.writePrimitive(buffer, value.vehicle.javaId());
            buffer.writeLong(value.vehicle.javaUuid().getMostSignificantBits());
            buffer.writeLong(value.vehicle.javaUuid().getLeastSignificantBits());
            Types.VAR_LONG.writePrimitive(buffer, value.vehicle.runtimeId());
            Types.VAR_LONG.writePrimitive(buffer, value.vehicle.uniqueId());
            buffer.writeLong(value.vehicle.lifetime().getMostSignificantBits());
            buffer.writeLong(value.vehicle.lifetime().getLeastSignificantBits());
        }
    };

    /**
     * One life of one vehicle, under its Java and Bedrock ids. The unique id is a primitive, so a
     * boxed actor id compared with it is unboxed and compared by value.
     */
    public record Vehicle(int javaId, UUID javaUuid, long runtimeId, long uniqueId, UUID lifetime) {
    }
}
