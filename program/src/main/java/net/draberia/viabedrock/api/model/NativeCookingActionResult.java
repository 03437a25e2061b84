/*
 * Pairs a cooking action with two flags, accepted and current, encoded as the action's own bytes
 * followed by one byte per flag.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

public record NativeCookingActionResult(NativeCookingAction action, boolean accepted, boolean current) {
    public static final String CHANNEL = "viabedrock:native_cooking_action_result_v3";
    public static final Type<NativeCookingActionResult> TYPE = new Type<>(NativeCookingActionResult.class) {
        @Override
        public NativeCookingActionResult read(final ByteBuf buffer) {
            // Below 3 bytes or above 83, which is the action's 81-byte cap plus the two flag
            // bytes, is rejected before any decoding.
            if (buffer.readableBytes() < 3 || buffer.readableBytes() > 83) throw new IllegalArgumentException("Invalid native cooking action result length");
            // All but the final two bytes go to the action reader, whose trailing-byte check then
            // covers exactly the action portion; readSlice also advances this buffer past those
            // bytes.
            final NativeCookingAction action = NativeCookingAction.TYPE.read(buffer.readSlice(buffer.readableBytes() - 2));
            final int accepted = buffer.readUnsignedByte();
            final int current = buffer.readUnsignedByte();
            // Each flag byte must be 0 or 1, the values writeBoolean produces in write.
            if (accepted > 1 || current > 1) throw new IllegalArgumentException("Invalid native cooking action result flags");
            return new NativeCookingActionResult(action, accepted == 1, current == 1);
        }

        @Override
        public void write(final ByteBuf buffer, final NativeCookingActionResult result) {
            NativeCookingAction.TYPE.write(buffer, result.action);
            buffer.writeBoolean(result.accepted);
            buffer.writeBoolean(result.current);
        }
    };

    public NativeCookingActionResult { Objects.requireNonNull(action); }
}
