/*
 * A movement effect message for one entity and the Type that encodes it. The header is VarInt 2
 * and then VarInt 2193, followed by entity id, type and duration as VarInts and the four clocks as
 * VarLongs. Timing helpers derive how long the effect still lasts. adjustedDuration subtracts how
 * far a tick lies past serverTick. remainingAt counts down frames from a start frame, taking
 * inputFrame and inputTick when inputFrame is set and clientFrame otherwise. A result of -1 means
 * unbounded.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.MovementEffectType;

public record MovementEffect(int entityId, int type, int duration, long serverTick, long clientFrame, long inputTick, long inputFrame) {

    public static final String CHANNEL = "viabedrock:movement_effect_v2";
    public static final Type<MovementEffect> TYPE = new Type<>(MovementEffect.class) {
        @Override
        public MovementEffect read(final ByteBuf buffer) {
            // Both header values must match; the short-circuit skips the second read once the
            // first differs.
            if (Types.VAR_INT.readPrimitive(buffer) != 2 || Types.VAR_INT.readPrimitive(buffer) != 2193) {
                throw new IllegalArgumentException("Unsupported movement effect");
            }
            // Arguments are evaluated left to right, so the read order matches the write order
            // below.
            return new MovementEffect(Types.VAR_INT.readPrimitive(buffer), Types.VAR_INT.readPrimitive(buffer), Types.VAR_INT.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer));
        }

        @Override
        public void write(final ByteBuf buffer, final MovementEffect effect) {
            Types.VAR_INT.writePrimitive(buffer, 2);
            Types.VAR_INT.writePrimitive(buffer, 2193);
            Types.VAR_INT.writePrimitive(buffer, effect.entityId());
            Types.VAR_INT.writePrimitive(buffer, effect.type());
            Types.VAR_INT.writePrimitive(buffer, effect.duration());
            Types.VAR_LONG.writePrimitive(buffer, effect.serverTick());
            Types.VAR_LONG.writePrimitive(buffer, effect.clientFrame());
            Types.VAR_LONG.writePrimitive(buffer, effect.inputTick());
            Types.VAR_LONG.writePrimitive(buffer, effect.inputFrame());
        }
    };

    public MovementEffect {
        // -1 is the lowest allowed frame and marks a missing frame; the helpers below treat any
        // negative frame as absent.
        if (clientFrame < -1 || inputFrame < -1) throw new IllegalArgumentException("Invalid movement effect frame identity");
    }

    public boolean isGlideBoost() {
        return this.type == MovementEffectType.GLIDE_BOOST.getValue();
    }

    public int adjustedDuration(final long tick) {
        // Durations below -1 clamp to 0, and -1 is kept as the unbounded marker.
        final int normalized = this.duration < -1 ? 0 : this.duration;
        // The unsigned comparison means a tick at or before serverTick consumes nothing. Example:
        // serverTick 100, tick 110, duration 30 gives 100 - 110 + 30 = 20, and tick 140 gives
        // max(0, -10) = 0.
        if (normalized == -1 || Long.compareUnsigned(this.serverTick, tick) >= 0) {
            return normalized;
        }
        return Math.max(0, (int) this.serverTick - (int) tick + normalized);
    }

    public boolean hasTiming() {
        // True when a client frame or an input frame is present, or when the duration is 0 or
        // less, since such a state is known without any clock.
        return this.clientFrame >= 0 || this.duration <= 0 || hasInputClock();
    }

    private boolean hasInputClock() {
        return this.inputFrame >= 0;
    }

    public int remainingAt(final long frame) {
        if (frame < 0) return 0;
        final long start;
        final int remaining;
        if (hasInputClock()) {
            start = this.inputFrame;
            remaining = adjustedDuration(this.inputTick);
        } else {
            start = this.clientFrame;
            remaining = this.duration < -1 ? 0 : this.duration;
            // An unbounded effect with no client frame reports -1 at every non-negative frame.
            if (remaining == -1 && start < 0) return -1;
        }
        // A missing start frame, or a frame before the start, reports nothing remaining.
        if (start < 0 || frame < start) return 0;
        // Example: start 10, remaining 20: frame 15 gives 15 and frame 35 gives 0.
        return remaining == -1 ? -1 : (int) Math.max(0, remaining - (frame - start));
    }

    public boolean activeAt(final long frame) {
        final int remaining = remainingAt(frame);
        return remaining == -1 || remaining > 0;
    }
}
