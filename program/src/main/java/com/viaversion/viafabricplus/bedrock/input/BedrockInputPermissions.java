/*
 * Tracks the input permissions a Bedrock server grants and applies them to the client's movement
 * input. `accept` stores the permissions and marks the session active, and a disconnect resets it
 * through `clear`. While the session is active, `capture` turns the current key state into a bit
 * mask and sends it to the server only when it differs from the last value sent. `filter` masks
 * the keys through the permissions, and `movement` derives a normalized movement vector.
 */
package com.viaversion.viafabricplus.bedrock.input;

import com.viaversion.viafabricplus.ViaFabricPlus;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;
import net.draberia.viabedrock.api.BedrockProtocolVersion;
import net.draberia.viabedrock.api.model.PlayerInput;
import net.draberia.viabedrock.api.model.PlayerInputPermissions;

public final class BedrockInputPermissions {
    /**
     * Starts as `NONE` and returns to it on `clear`, so readers never see null.
     */
    private static PlayerInputPermissions permissions = PlayerInputPermissions.NONE;
    /**
     * True only between a received `accept` and the next `clear`.
     */
    private static boolean active;
    /**
     * Remembers the last sample sent, so `capture` sends only changes.
     */
    private static final RawInputTracker RAW_INPUT = new RawInputTracker();

    private BedrockInputPermissions() {}

    /**
     * The raw input goes to the server; the state ends with the connection.
     */
    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(RawInputPayload.TYPE, RawInputPayload.CODEC);
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> clear());
    }

    public static PlayerInputPermissions current() {
        return permissions;
    }

    public static boolean active() {
        return active;
    }

    public static boolean isBedrockConnection() {
        // Either a permission packet has arrived, or the configured target version is the latest
        // Bedrock protocol.
        return active || BedrockProtocolVersion.BEDROCK_LATEST.equals(ViaFabricPlus.api().targetVersion());
    }

    public static void accept(final PlayerInputPermissions value) {
        // Forgetting the last sample makes the next `capture` send the full state under the new
        // permissions.
        RAW_INPUT.clear();
        permissions = value;
        active = true;
    }

    public static void clear() {
        permissions = PlayerInputPermissions.NONE;
        active = false;
        RAW_INPUT.clear();
    }

    // Bits: forward, backward, left, right, jump, sneak, sprint
    public static PlayerInput sample(final Input input) {
        return new PlayerInput(
            (input.forward() ? PlayerInput.FORWARD : 0)
                | (input.backward() ? PlayerInput.BACKWARD : 0)
                | (input.left() ? PlayerInput.LEFT : 0)
                | (input.right() ? PlayerInput.RIGHT : 0)
                | (input.jump() ? PlayerInput.JUMP : 0)
                | (input.shift() ? PlayerInput.SNEAK : 0)
                | (input.sprint() ? PlayerInput.SPRINT : 0)
        );
    }

    public static void capture(final Input input) {
        // When sending is impossible the tracker is reset, so the first sample after sending
        // becomes possible again is always sent.
        if (!active || (Minecraft.getInstance().getConnection() == null
            || !ClientPlayNetworking.canSend(RawInputPayload.TYPE))) {
            RAW_INPUT.clear();
            return;
        }
        final PlayerInput sample = sample(input);
        if (RAW_INPUT.changed(sample)) {
            ClientPlayNetworking.send(new RawInputPayload(sample));
        }
    }

    public static Input filter(final Input input, final boolean passenger) {
        // Converts to flags, lets the permissions mask them (with passengers handled separately),
        // and rebuilds an `Input` from the surviving bits.
        final int filtered = permissions.filterInput(sample(input).flags(), passenger);
        return new Input(
            (filtered & PlayerInput.FORWARD) != 0,
            (filtered & PlayerInput.BACKWARD) != 0,
            (filtered & PlayerInput.LEFT) != 0,
            (filtered & PlayerInput.RIGHT) != 0,
            (filtered & PlayerInput.JUMP) != 0,
            (filtered & PlayerInput.SNEAK) != 0,
            (filtered & PlayerInput.SPRINT) != 0
        );
    }

    public static Vec2 movement(final Input input) {
        // x comes from left/right and y from forward/backward. For example, forward plus left
        // gives (1, 1), which normalizes to about (0.707, 0.707).
        return new Vec2(impulse(input.left(), input.right()), impulse(input.forward(), input.backward())).normalized();
    }

    private static float impulse(final boolean positive, final boolean negative) {
        // Pressing both keys or neither gives 0; otherwise the pressed side gives +1 or -1.
        return positive == negative ? 0F : positive ? 1F : -1F;
    }
}
