/*
 * Holds, for one connection, the latest vehicle context from the server and turns the ridden
 * vehicle's state into a prediction. `begin` and `end` tie the session to a packet listener, and
 * `accept` stores contexts according to their epoch. `sample` checks the player, the mount and the
 * actor identity against the context, and returns position and velocity only for a frame newer
 * than the last one returned.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.VehiclePrediction;
import net.draberia.viabedrock.api.model.VehiclePredictionContext;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorFlags;
import net.draberia.viabedrock.protocol.model.Position3f;

import org.jetbrains.annotations.Nullable;

final class VehiclePredictionSession {
    /**
     * The connection the stored context belongs to; calls from other listeners are ignored.
     */
    private ClientPacketListener owner;
    private VehiclePredictionContext context;
    /**
     * Starts at -1 so frame 0 can be sampled.
     */
    private long lastFrame = -1;

    void begin(final ClientPacketListener listener) {
        // Calling again with the same listener keeps the context and frame counter.
        if (owner == listener) return;
        owner = listener;
        context = null;
        lastFrame = -1;
    }

    void end(final ClientPacketListener listener) {
        if (owner == listener) {
            owner = null;
            context = null;
            lastFrame = -1;
        }
    }

    void accept(final ClientPacketListener listener, final VehiclePredictionContext value) {
        // A stale context is dropped: if the epoch is not newer and the value differs, nothing
        // changes. With a stored epoch of 5, an epoch 4 context that differs is ignored, an equal
        // context is stored again, and epoch 6 replaces it.
        if (owner != listener || context != null && value.epoch() <= context.epoch() && !value.equals(context)) return;
        context = value;
    }

    @Nullable VehiclePrediction sample(
        final ClientPacketListener listener,
        final LocalPlayer player,
        final NativeActorMessage.Snapshot actor,
        final long frame
    ) {
        // Frames must strictly increase. With lastFrame 10, a request for frame 10 returns null.
        if (owner == null || owner != listener || context == null || context.vehicle() == null || frame < 0
            || frame <= lastFrame || !player.isAlive() || player.isSpectator()) return null;
        final Entity mount = player.getVehicle();
        // Only boats and horses qualify, and only when the player is the controlling passenger of
        // the root vehicle. The mount must be simulated locally, alive, in the same level and
        // resolvable by id, and the chunks under both entities must be loaded.
        if ((!(mount instanceof AbstractBoat) && !(mount instanceof AbstractHorse))
            || mount != player.getRootVehicle() || mount.getControllingPassenger() != player
            || !mount.isLocalInstanceAuthoritative() || !mount.isAlive() || mount.level() != player.level()
            || player.level().getEntity(mount.getId()) != mount
            || !player.level().hasChunkAt(player.blockPosition()) || !player.level().hasChunkAt(mount.blockPosition())) return null;
        final var identity = context.vehicle();
        // The mount and the actor snapshot must match every identity field in the context: Java
        // id, UUID, lifetime, runtime id and a non-null unique id. Horses must also be tamed and
        // saddled.
        if (mount.getId() != identity.javaId() || !mount.getUUID().equals(identity.javaUuid())
            || actor == null || !actor.uuid().equals(identity.javaUuid()) || !actor.lifetime().equals(identity.lifetime())
            || actor.runtimeId() != identity.runtimeId() || actor.uniqueId() == null || actor.uniqueId() != identity.uniqueId()
            || mount instanceof AbstractHorse && (!actor.flags().contains(ActorFlags.TAMED) || !actor.flags().contains(ActorFlags.SADDLED))) {
            return null;
        }
        final Vec3 motion = mount.getDeltaMovement();
        // Values are narrowed to float, and a result that is not finite rejects the whole sample.
        final Position3f position = finitePosition(mount.getX(), mount.getY(), mount.getZ());
        final Position3f velocity = finitePosition(motion.x, motion.y, motion.z);
        if (position == null || velocity == null
            || !player.level().hasChunkAt(BlockPos.containing(position.x(), position.y(), position.z()))) return null;
        // The counter moves only on success, so a rejected frame can still be sampled later.
        lastFrame = frame;
        return new VehiclePrediction(frame, context, position, velocity);
    }

    private static @Nullable Position3f finitePosition(final double x, final double y, final double z) {
        // The double-to-float cast can overflow; for example, 1e39 becomes infinity and yields
        // null.
        final float fx = (float) x;
        final float fy = (float) y;
        final float fz = (float) z;
        return Float.isFinite(fx) && Float.isFinite(fy) && Float.isFinite(fz) ? new Position3f(fx, fy, fz) : null;
    }
}
