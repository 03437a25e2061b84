package net.draberia.viabedrock.api.model;

import java.util.UUID;

/**
 * The collision box of one life of an actor, in blocks.
 */
public record NativeActorBoundsMessage(UUID uuid, UUID lifetime, boolean localPlayer, float width, float height) {
}
