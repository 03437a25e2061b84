package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * The client's sample of the vehicle it drives on one frame, sent with the context it was taken
 * under so the server can tell which vehicle and epoch it belongs to.
 */
public record VehiclePrediction(long frame, VehiclePredictionContext context, Position3f position, Position3f velocity) {

    public static final String CHANNEL = "viabedrock:vehicle_prediction_v1";
    public static final Type<VehiclePrediction> TYPE = new Type<>(VehiclePrediction.class) {
        @Override
        public VehiclePrediction read(final ByteBuf buffer) {
            if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2193) {
                throw new IllegalArgumentException("Unsupported vehicle prediction");
            }
            // Arguments are read in write order: frame, context, position, velocity.
            return new VehiclePrediction(
                    Types.VAR_LONG.readPrimitive(buffer),
                    VehiclePredictionContext.TYPE.read(buffer),
                    new Position3f(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()),
                    new Position3f(buffer.readFloat(), buffer.readFloat(), buffer.readFloat())
            );
        }

        @Override
        public void write(final ByteBuf buffer, final VehiclePrediction value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2193);
            Types.VAR_LONG.writePrimitive(buffer, value.frame);
            VehiclePredictionContext.TYPE.write(buffer, value.context);
            for (final Position3f vector : new Position3f[]{value.position, value.velocity}) {
                buffer.writeFloat(vector.x());
                buffer.writeFloat(vector.y());
                buffer.writeFloat(vector.z());
            }
        }
    };
}
