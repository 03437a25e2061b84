/*
 * Plays server-sent Bedrock particle effects on the client, either through Bedrock particle
 * playback or by falling back to vanilla Java particles. Fishing events first drop legacy
 * emissions outside the camera's particle range. They then build a resource library and one Molang
 * environment per emission on a virtual thread, and play the emissions on the client thread only
 * if the level, resource manager and resource generation are unchanged. Generic particle messages
 * move to the client thread, turn an optional attached actor into a per-frame attachment supplier,
 * and on failure decode and handle an embedded Java particle packet. A shared pending gate limits
 * fishing preparations; when it refuses, emissions go straight to the vanilla fallback.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.MolangVariables;
import net.draberia.viabedrock.api.model.NativeFishingEvent;
import net.draberia.viabedrock.api.model.NativeParticlePlaybackMessage;
import net.draberia.viabedrock.api.model.NativeParticleRange;
import net.draberia.viabedrock.protocol.model.Position3f;

/// Bedrock server particles and fishing particles. Local exceptions suppressed.
public final class BedrockServerParticles {

    /**
     * Gate around asynchronous fishing preparation: acquired before the work is started and
     * released first in the completion callback, which runs on both success and failure.
     */
    private static final BedrockParticlePending FISHING_RESOURCES = new BedrockParticlePending(32);

    private BedrockServerParticles() {
    }

    /// Plays fishing emissions for a live hook.
    /// Falls back to vanilla particles per emission when Bedrock playback is unavailable.
    public static void fishingEvent(FishingHook hook, NativeFishingEvent message) {
        final Minecraft minecraft = Minecraft.getInstance();
        final ClientLevel level = minecraft.level;
        // A hook that was removed, or whose id now maps to a different entity object in the level,
        // is stale and produces nothing.
        if (level == null || hook.isRemoved() || level.getEntity(hook.getId()) != hook) {
            return;
        }
        final Position3f attachment = new Position3f((float) hook.getX(), (float) hook.getY(), (float) hook.getZ());
        final float boxMinY = (float) hook.getBoundingBox().minY;
        // The water sample point is derived from the hook position and the bottom of its bounding
        // box; only a water block there marks the emissions as in water.
        final Position3f sample = message.waterPosition(attachment, boxMinY);
        final BlockState block = level.getBlockState(BlockPos.containing(sample.x(), sample.y(), sample.z()));
        final boolean inWater = block.is(Blocks.WATER);
        // Only APPROACH events get a random value in [0, 1); every other kind passes 0.
        final float rod = message.kind() == NativeFishingEvent.Kind.APPROACH ? level.getRandom().nextFloat() : 0.0F;
        final Camera camera = minecraft.gameRenderer.mainCamera();
        final Vec3 cameraPosition = camera.position();
        final Position3f cameraPos = camera.isInitialized() ? new Position3f(
            (float) cameraPosition.x(), (float) cameraPosition.y(), (float) cameraPosition.z()) : null;
        // Non-legacy emissions always pass; legacy ones must fall within render distance and the
        // configured particle view distance. The order of this list is what later pairs each
        // emission with its environment by index.
        final List<NativeFishingEvent.Emission> effects = message.particles(
            attachment, boxMinY, hook.getBbWidth(), rod, inWater
        ).stream().filter(
            effect -> !effect.legacy() || NativeParticleRange.contains(
                effect.origin(), cameraPos, minecraft.options.renderDistance().get(),
                ViaFabricPlusBedrock.impl().settings().particleViewDistance().value(), false
            )
        ).toList();
        if (effects.isEmpty()) {
            return;
        }
        // When the gate refuses, every emission falls back synchronously on the calling thread and
        // nothing asynchronous is started.
        if (!FISHING_RESOURCES.acquire()) {
            effects.forEach(effect -> fishingFallback(effect, level));
            return;
        }
        final ResourceManager manager = minecraft.getResourceManager();
        // Level, resource manager and generation are captured now and compared in the callback, so
        // results prepared against an older resource set or level are dropped.
        final long generation = BedrockServerResources.generation();
        final CompletableFuture<FishingParticles> prepared = new CompletableFuture<>();
        prepared.whenCompleteAsync((particles, failure) -> {
            FISHING_RESOURCES.release();
            // The release above happens before this staleness check, so a discarded result still
            // frees its gate slot.
            if (minecraft.level != level || minecraft.getResourceManager() != manager
                || BedrockServerResources.generation() != generation) {
                return;
            }
            if (failure != null) {
                ViaFabricPlusBedrock.impl().logger().debug("Could not prepare fishing particle resources", failure);
                effects.forEach(effect -> fishingFallback(effect, level));
                return;
            }
            // Environments were mapped from this same list in the same order, so
            // environments().get(i) belongs to effects.get(i).
            for (int i = 0; i < effects.size(); i++) {
                final NativeFishingEvent.Emission effect = effects.get(i);
                try {
                    BedrockParticlePlayback.play(
                        particles.resources(), effect.identifier(),
                        particles.environments().get(i), null,
                        position(effect.origin()), null
                    ).whenComplete((started, playbackFailure) -> minecraft.execute(() -> {
                        // A failed future, or a result that is false or null, falls back for this
                        // emission only; the result is checked on the client thread via execute.
                        if (playbackFailure != null || !Boolean.TRUE.equals(started)) {
                            fishingFallback(effect, level);
                        }
                    }));
                } catch (RuntimeException invalid) {
                    // A synchronous throw from play is logged and falls back for this emission,
                    // while the loop goes on with the rest.
                    ViaFabricPlusBedrock.impl().logger().debug("Could not start fishing particle {}", effect, invalid);
                    fishingFallback(effect, level);
                }
            }
        }, minecraft::execute);
        try {
            Thread.ofVirtual().name("Bedrock fishing resources").start(() -> {
                try {
                    final BedrockResourceLibrary resources =
                        BedrockServerResources.library(manager, BedrockBuiltinAssets.load());
                    final List<BedrockMolang> environments = effects.stream().map(effect -> {
                        final BedrockMolang environment = new BedrockMolang();
                        final Position3f direction = effect.direction();
                        // Each emission's environment exposes its direction as variable.direction
                        // with x, y and z members.
                        environment.variables(new MolangVariables(List.of(new MolangVariables.Member("variable.direction",
                            new MolangVariables.Members(List.of(
                                new MolangVariables.Member("x", new MolangVariables.Scalar(direction.x())),
                                new MolangVariables.Member("y", new MolangVariables.Scalar(direction.y())),
                                new MolangVariables.Member("z", new MolangVariables.Scalar(direction.z()))
                            )))
                        )));
                        return environment;
                    }).toList();
                    prepared.complete(new FishingParticles(resources, environments));
                } catch (IOException | RuntimeException failure) {
                    prepared.completeExceptionally(failure);
                }
            });
        } catch (RuntimeException failure) {
            // If the virtual thread cannot be started, failing the future still runs the callback,
            // which releases the gate and falls back.
            prepared.completeExceptionally(failure);
        }
    }

    private record FishingParticles(BedrockResourceLibrary resources, List<BedrockMolang> environments) {
    }

    /**
     * Only the water wake and splash identifiers map to vanilla FISHING and SPLASH; other
     * identifiers draw nothing. The emission direction is passed as the particle's velocity
     * arguments, and nothing is drawn if the level has changed.
     */
    private static void fishingFallback(NativeFishingEvent.Emission effect, ClientLevel level) {
        if (Minecraft.getInstance().level != level) {
            return;
        }
        final SimpleParticleType particle = switch (effect.identifier()) {
            case "minecraft:water_wake_particle" -> ParticleTypes.FISHING;
            case "minecraft:water_splash_particle" -> ParticleTypes.SPLASH;
            default -> null;
        };
        if (particle != null) {
            final Position3f origin = effect.origin();
            final Position3f direction = effect.direction();
            level.addParticle(
                particle, origin.x(), origin.y(), origin.z(),
                direction.x(), direction.y(), direction.z()
            );
        }
    }

    /// Applies one server particle message after attachment validation.
    public static void accept(NativeParticlePlaybackMessage message) {
        final Minecraft minecraft = Minecraft.getInstance();
        // Messages arriving off the client thread are re-posted and processed there, so the level
        // and entity reads below happen on that thread.
        if (!minecraft.isSameThread()) {
            minecraft.execute(() -> accept(message));
            return;
        }
        final ClientLevel level = minecraft.level;
        if (level == null) {
            return;
        }
        final Vec3 initialPosition;
        final Supplier<BedrockParticleAttachment> resolver;
        // Without an actor the effect plays at its absolute origin with no resolver; with one, the
        // start position is zero and the resolver supplies the frame each time it is called.
        if (message.actor() == null) {
            initialPosition = position(message.origin());
            resolver = null;
        } else {
            final Entity actor = level.getEntity(message.actor().javaId());
            // Both the Java id and the UUID must match a live entity, so an id reused by another
            // entity is rejected.
            if (actor == null || !actor.getUUID().equals(message.actor().javaUuid()) || actor.isRemoved()) {
                return;
            }
            final Vec3 localOffset = position(message.effect().position());
            initialPosition = Vec3.ZERO;
            // Current level and live actor supply the frame; a stale actor cannot remain attached.
            resolver = () -> {
                if (minecraft.level != level || actor.isRemoved() || level.getEntity(actor.getId()) != actor) {
                    return null;
                }
                // The partial tick interpolates the actor's position, yaw and bounding box between
                // ticks, and the effect's own position is applied as a local offset.
                final float partialTick = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
                return new BedrockParticleAttachment(
                    actor.getPosition(partialTick),
                    actor.getYRot(partialTick),
                    null,
                    actor.getInterpolatedBoundingBox(partialTick),
                    queries(actor)
                ).withOffset(localOffset);
            };
        }
        try {
            final BedrockMolang environment = new BedrockMolang();
            environment.variables(message.variables());
            BedrockParticlePlayback.play(
                BedrockServerResources.library(), message.effect().identifier(), environment, null,
                initialPosition, resolver
            ).whenComplete((started, failure) -> minecraft.execute(() -> {
                if (minecraft.level != level) {
                    return;
                }
                // Playback counts as successful only when there is no failure and the result is
                // exactly TRUE; a null or false result also falls back.
                if (failure == null && Boolean.TRUE.equals(started)) {
                    return;
                }
                fallback(message, level);
            }));
        } catch (IOException | RuntimeException invalid) {
            // Malformed payloads are logged and fall back instead of propagating.
            ViaFabricPlusBedrock.impl().logger().debug("Could not prepare server particle {}", message.effect().identifier(), invalid);
            fallback(message, level);
        }
    }

    private static Vec3 position(Position3f position) {
        return new Vec3(position.x(), position.y(), position.z());
    }

    /**
     * Rebuilt on every resolver call, so queries reflect the actor's state at that frame;
     * is_gliding is false for any entity that is not a LivingEntity.
     */
    private static Map<String, Object> queries(Entity actor) {
        return Map.of(
            "is_alive", actor.isAlive(),
            "is_on_ground", actor.onGround(),
            "is_in_water", actor.isInWater(),
            "ground_speed", BedrockParticleQueries.groundSpeed(actor.getDeltaMovement()),
            "is_sneaking", actor.isShiftKeyDown(),
            "is_riding", actor.isPassenger(),
            "is_swimming", actor.isSwimming(),
            "is_gliding", actor instanceof LivingEntity living && living.isFallFlying()
        );
    }

    private static void fallback(NativeParticlePlaybackMessage message, ClientLevel level) {
        final byte[] body = message.fallback();
        final Minecraft minecraft = Minecraft.getInstance();
        // An empty fallback body means the message carries no Java alternative. A changed level or
        // a missing connection also skips it.
        if (body.length == 0 || minecraft.level != level || minecraft.getConnection() == null) {
            return;
        }
        // The attached actor is checked again because it may have been removed while playback was
        // pending.
        if (message.actor() != null) {
            final Entity actor = level.getEntity(message.actor().javaId());
            if (actor == null || actor.isRemoved() || !actor.getUUID().equals(message.actor().javaUuid())) {
                return;
            }
        }
        try {
            minecraft.getConnection().handleParticleEvent(decodeFallback(body, level.registryAccess()));
        } catch (RuntimeException invalid) {
            ViaFabricPlusBedrock.impl().logger().warn(
                "Could not decode Java particle fallback {}", message.effect().identifier(), invalid);
        }
    }

    /**
     * Decodes one particle packet with the level's registries and rejects the body if any bytes
     * remain after it. For example, one extra byte after a valid packet raises
     * IllegalArgumentException. The finally block releases the buffer whether decoding succeeds or
     * throws.
     */
    static ClientboundLevelParticlesPacket decodeFallback(byte[] body, RegistryAccess registries) {
        final RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(body), registries);
        try {
            final ClientboundLevelParticlesPacket packet =
                ClientboundLevelParticlesPacket.STREAM_CODEC.decode(buffer);
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Trailing Java particle fallback data");
            }
            return packet;
        } finally {
            buffer.release();
        }
    }
}
