package net.draberia.viabedrock.api.model;

import java.util.Set;
import java.util.UUID;

import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorFlags;

import org.jetbrains.annotations.Nullable;

/**
 * The state of one Bedrock actor as the add-on keeps it. A message for the local player names no
 * UUID of its own: the receiver puts in its local profile id.
 */
public sealed interface NativeActorMessage {

    UUID uuid();

    /**
     * Changes each time the actor is spawned again, so messages for an earlier life can be told
     * apart.
     */
    UUID lifetime();

    boolean localPlayer();

    /**
     * The whole state of one actor; a later snapshot replaces it.
     *
     * @param uniqueId null where the server sends no unique ids
     * @param spellColor ARGB, or null when the actor shows none
     */
    record Snapshot(UUID uuid, UUID lifetime, boolean localPlayer, String identifier, long runtimeId, @Nullable Long uniqueId,
                    Set<ActorFlags> flags, @Nullable Integer spellColor) implements NativeActorMessage {
        public Snapshot {
            flags = Set.copyOf(flags);
        }
    }

    /**
     * Ends the given life of an actor.
     */
    record Remove(UUID uuid, UUID lifetime, boolean localPlayer) implements NativeActorMessage {
    }
}
