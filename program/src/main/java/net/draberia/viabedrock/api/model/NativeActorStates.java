/*
 * Holds the latest snapshot for each actor UUID, with indexes from runtime id and unique id back
 * to the UUID. It also holds per-actor side state: shield blocking, bounds and animation
 * controllers. A snapshot replaces the entry and re-indexes it, and any other UUID that held the
 * same runtime or unique id is retired entirely. Bounds, animation and remove messages take effect
 * only when their lifetime matches the current snapshot, so messages about an older lifetime are
 * ignored. tick advances every blocking state; clear resets all maps and the tick.
 */
package net.draberia.viabedrock.api.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorFlags;

public final class NativeActorStates {

    /**
     * The snapshot map owns each actor; the other UUID-keyed maps are emptied for a UUID through
     * retire.
     */
    private final Map<UUID, NativeActorMessage.Snapshot> actors = new HashMap<>();
    private final Map<Long, UUID> runtimeIds = new HashMap<>();
    private final Map<Long, UUID> uniqueIds = new HashMap<>();
    private final Map<UUID, NativeShieldBlockingState> blocking = new HashMap<>();
    private final Map<UUID, NativeActorBoundsMessage> bounds = new HashMap<>();
    private long tick;
    private final Map<UUID, NativeAnimationControllers> animations = new HashMap<>();

    public void apply(final NativeActorMessage message, final UUID localPlayer) {
        // Messages flagged as local player are filed under the caller's local UUID, and
        // requireNonNull throws when none is given.
        final UUID uuid = message.localPlayer() ? Objects.requireNonNull(localPlayer) : message.uuid();
        if (message instanceof final NativeActorMessage.Snapshot snapshot) {
            final NativeActorMessage.Snapshot previous = this.actors.put(uuid, snapshot);
            if (previous != null) {
                // The two-argument remove deletes an index entry only while it still points at
                // this UUID, so ids now held by another actor stay indexed.
                this.runtimeIds.remove(previous.runtimeId(), uuid);
                if (previous.uniqueId() != null) this.uniqueIds.remove(previous.uniqueId(), uuid);
                // A new lifetime or a change of the local-player flag discards blocking and
                // bounds; animations are discarded only on a lifetime change.
                if (!previous.lifetime().equals(snapshot.lifetime()) || previous.localPlayer() != snapshot.localPlayer()) {
                    this.blocking.remove(uuid);
                    this.bounds.remove(uuid);
                }
                if (!previous.lifetime().equals(snapshot.lifetime())) this.animations.remove(uuid);
            }
            // Only player snapshots get a blocking state, and putIfAbsent keeps one already in
            // progress across updates.
            if ("minecraft:player".equals(snapshot.identifier())) {
                this.blocking.putIfAbsent(uuid, NativeShieldBlockingState.EMPTY);
            } else {
                this.blocking.remove(uuid);
            }
            final UUID previousUuid = this.runtimeIds.put(snapshot.runtimeId(), uuid);
            // Retiring the earlier holder cannot drop the new index entry, because retire removes
            // only entries that still map to the retired UUID.
            if (previousUuid != null && !previousUuid.equals(uuid)) retire(previousUuid);
            if (snapshot.uniqueId() != null) {
                final UUID previousUnique = this.uniqueIds.put(snapshot.uniqueId(), uuid);
                if (previousUnique != null && !previousUnique.equals(uuid)) retire(previousUnique);
            }
        } else if (message instanceof final NativeActorMessage.Remove remove) {
            final NativeActorMessage.Snapshot current = this.actors.get(uuid);
            // A remove for an earlier lifetime leaves the current actor in place.
            if (current != null && current.lifetime().equals(remove.lifetime())) retire(uuid);
        }
    }

    private void retire(final UUID uuid) {
        final NativeActorMessage.Snapshot actor = this.actors.remove(uuid);
        if (actor != null) {
            this.runtimeIds.remove(actor.runtimeId(), uuid);
            if (actor.uniqueId() != null) this.uniqueIds.remove(actor.uniqueId(), uuid);
        }
        this.blocking.remove(uuid);
        this.animations.remove(uuid);
        this.bounds.remove(uuid);
    }

    public void apply(final NativeActorBoundsMessage message, final UUID localPlayer) {
        final UUID uuid = message.localPlayer() ? Objects.requireNonNull(localPlayer) : message.uuid();
        final NativeActorMessage.Snapshot actor = this.actors.get(uuid);
        // Bounds are stored only for the current lifetime with the same local-player flag.
        if (actor != null && actor.lifetime().equals(message.lifetime()) && actor.localPlayer() == message.localPlayer()) {
            this.bounds.put(uuid, message);
        }
    }

    public NativeActorBoundsMessage bounds(final UUID uuid) {
        return this.bounds.get(uuid);
    }

    public UUID uuidByUniqueId(final long uniqueId) {
        return this.uniqueIds.get(uniqueId);
    }

    public NativeActorMessage.Snapshot get(final UUID uuid) {
        return this.actors.get(uuid);
    }

    public void apply(final NativeAnimationMessage message, final UUID localPlayer) {
        for (final NativeAnimationMessage.Target target : message.targets()) {
            final UUID uuid = target.localPlayer() ? Objects.requireNonNull(localPlayer) : target.uuid();
            final NativeActorMessage.Snapshot actor = this.actors.get(uuid);
            // Targets with no snapshot or a different lifetime are skipped, and controllers are
            // created on first use.
            if (actor == null || !actor.lifetime().equals(target.lifetime())) continue;
            this.animations.computeIfAbsent(uuid, key -> new NativeAnimationControllers()).apply(message.command());
        }
    }

    public NativeAnimationControllers animations(final UUID uuid) {
        return this.animations.get(uuid);
    }

    public NativeActorMessage.Snapshot getByRuntimeId(final long runtimeId) {
        // An unknown runtime id gives get(null), which a HashMap answers with null.
        return this.actors.get(this.runtimeIds.get(runtimeId));
    }

    public void tick() {
        this.tick++;
        // Every blocking key has a snapshot, because blocking entries are added only along with a
        // snapshot and removed in retire, so actor is never null here.
        for (final Map.Entry<UUID, NativeShieldBlockingState> entry : this.blocking.entrySet()) {
            final NativeActorMessage.Snapshot actor = this.actors.get(entry.getKey());
            entry.setValue(entry.getValue().advance(actor.flags(), this.tick, actor.localPlayer()));
        }
    }

    public float shieldBlockingBob(final UUID uuid, final float frameAlpha) {
        final NativeShieldBlockingState state = this.blocking.get(uuid);
        final NativeActorMessage.Snapshot actor = this.actors.get(uuid);
        // Returns 0 when either the blocking state or the snapshot is missing.
        return state == null || actor == null ? 0F : state.bob(actor.flags().contains(ActorFlags.BLOCKING), this.tick, frameAlpha);
    }

    public void clear() {
        this.actors.clear();
        this.runtimeIds.clear();
        this.uniqueIds.clear();
        this.blocking.clear();
        this.bounds.clear();
        this.tick = 0L;
        this.animations.clear();
    }
}
