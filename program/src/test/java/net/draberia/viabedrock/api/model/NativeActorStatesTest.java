/*
 * Exercises NativeActorStates, which indexes actor snapshots by UUID, runtime id and unique id,
 * and applies Snapshot and Remove messages against a local UUID. One test shows that a new
 * snapshot claiming a runtime id already in use drops the earlier actor and its unique-id entry.
 * The other shows that a removal only takes effect when the message's lifetime matches the stored
 * one.
 */
package net.draberia.viabedrock.api.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Set;
import java.util.UUID;

import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorFlags;

import org.junit.jupiter.api.Test;

class NativeActorStatesTest {

    private static final UUID LOCAL = UUID.randomUUID();

    /**
     * Fixes the boolean after lifetime at false and the last component at null, so only ids,
     * identifier and flags vary between cases.
     */
    private static NativeActorMessage.Snapshot snapshot(final UUID uuid, final UUID lifetime, final String identifier, final long runtimeId,
                                                        final Long uniqueId, final Set<ActorFlags> flags) {
        return new NativeActorMessage.Snapshot(uuid, lifetime, false, identifier, runtimeId, uniqueId, flags, null);
    }

    @Test
    void snapshotIsFoundByItsIdsAndAClaimedRuntimeIdRetiresTheOldActor() {
        final NativeActorStates states = new NativeActorStates();
        final UUID boat = UUID.randomUUID();
        final NativeActorMessage.Snapshot first = snapshot(boat, UUID.randomUUID(), "minecraft:boat", 5L, 1000L, Set.of());
        states.apply(first, LOCAL);
        assertSame(first, states.getByRuntimeId(5L));
        assertEquals(boat, states.uuidByUniqueId(1000L));

        final UUID horse = UUID.randomUUID();
        final NativeActorMessage.Snapshot second = snapshot(horse, UUID.randomUUID(), "minecraft:horse", 5L, 2000L, Set.of());
        // Runtime id 5 is already held by the boat, so applying the horse retires the boat
        // entirely.
        states.apply(second, LOCAL);
        assertNull(states.get(boat));
        assertNull(states.uuidByUniqueId(1000L));
        assertSame(second, states.getByRuntimeId(5L));
    }

    @Test
    void removeEndsOnlyTheCurrentLifetime() {
        final NativeActorStates states = new NativeActorStates();
        final UUID uuid = UUID.randomUUID();
        final UUID lifetime = UUID.randomUUID();
        states.apply(snapshot(uuid, lifetime, "minecraft:boat", 9L, null, Set.of()), LOCAL);

        // A Remove with a fresh random lifetime does not match the stored one, so the actor
        // survives unchanged.
        states.apply(new NativeActorMessage.Remove(uuid, UUID.randomUUID(), false), LOCAL);
        assertEquals(lifetime, states.get(uuid).lifetime());
        states.apply(new NativeActorMessage.Remove(uuid, lifetime, false), LOCAL);
        assertNull(states.get(uuid));
        assertNull(states.getByRuntimeId(9L));
    }
}
