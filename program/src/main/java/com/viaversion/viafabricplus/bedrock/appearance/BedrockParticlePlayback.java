/*
 * Plays Bedrock particle effects on the client, from loading their resources to drawing their
 * quads. play loads the effect graph for an event, which is the effect plus the child effects it
 * names. Each effect's JSON and texture are decoded on one background thread, and the texture and
 * render type are then registered on the main thread before the root emitter starts. Each frame,
 * extract advances every running emitter, turns its visuals into camera-relative quads culled by
 * the frustum, and adds one render group for them. stop increments a shared generation counter so
 * that loads still in flight fail, then releases the textures and clears all static state.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.particle.MixinBedrockParticleRenderType;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.ParticlesRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class BedrockParticlePlayback {

    /**
     * Cap on live particles summed over all emitters; available() returns the room left under it.
     */
    private static final int MAX_PARTICLES = 16_384;
    /**
     * Budget for decoded particle images: 64 MiB, charged at an estimated 8 bytes per pixel in
     * load.
     */
    private static final long MAX_IMAGE_BYTES = 64L * 1024L * 1024L;
    /**
     * Incremented by stop; loads and starts capture it and give up if it has changed by the time
     * they finish.
     */
    private static final AtomicLong GENERATION = new AtomicLong();
    /**
     * Running total of image bytes reserved by load, given back on failure, on cancellation and in
     * stop.
     */
    private static final AtomicLong IMAGE_BYTES = new AtomicLong();
    /**
     * Limits how many play requests can be in flight at once. play acquires a slot, gives it back
     * on early rejection, and hands the result future to complete.
     */
    private static final BedrockParticlePending PENDING = new BedrockParticlePending(32);
    /**
     * A single daemon thread, so JSON parsing and image decoding run one at a time off the main
     * thread.
     */
    private static final ExecutorService DECODER = Executors.newSingleThreadExecutor(Thread.ofPlatform()
        .daemon()
        .name("Bedrock particle decoder")
        .factory());
    /**
     * One load future per resource library and effect name, capped at 128 entries by asset. Failed
     * loads stay in the map until stop, so they are not retried.
     */
    private static final Map<Key, CompletableFuture<Loaded>> ASSETS = new HashMap<>();
    /**
     * Per root event, the future that completes once the effect and its reachable child effects
     * have loaded. New keys are refused once 128 are present.
     */
    private static final Map<Key, CompletableFuture<Void>> GRAPHS = new HashMap<>();
    /**
     * Every running emitter, roots and children alike, capped at 512 by play and start.
     */
    private static final List<Playing> EMITTERS = new ArrayList<>();
    private static final BedrockParticleCounts COUNTS = new BedrockParticleCounts();
    /**
     * Suffix for unique texture identifiers. stop does not reset it, so a new texture never reuses
     * a released name.
     */
    private static long textureSequence;
    /**
     * System.nanoTime of the previous extract; 0 means there was no previous frame, which makes
     * that frame's elapsed time zero.
     */
    private static long previousClock;
    /**
     * The level seen by the last extract; a different level triggers stop.
     */
    private static net.minecraft.client.multiplayer.ClientLevel level;

    private BedrockParticlePlayback() {
    }

    /**
     * Returns a future that becomes true once the event's graph has loaded and its root emitter
     * has started, and false on any rejection. Rejections come from a missing level, 512 emitters,
     * a full pending queue or a graph cap reached.
     */
    static CompletableFuture<Boolean> play(
        final BedrockResourceLibrary resources,
        final String event,
        final BedrockMolang environment,
        final BedrockMolang.Program initialization,
        final Vec3 origin,
        final Supplier<BedrockParticleAttachment> attachment
    ) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || EMITTERS.size() >= 512) {
            return CompletableFuture.completedFuture(false);
        }
        if (!PENDING.acquire()) {
            return CompletableFuture.completedFuture(false);
        }
        final Key key = new Key(resources, event);
        // An event whose graph is already known is still allowed at the cap; only new keys are
        // refused, and the pending slot is given back.
        if (!GRAPHS.containsKey(key) && GRAPHS.size() >= 128) {
            PENDING.release();
            return CompletableFuture.completedFuture(false);
        }
        // The generation and level are captured here so the completion can tell whether stop ran
        // or the level changed in the meantime.
        final long generation = GENERATION.get();
        final var requestedLevel = minecraft.level;
        // The graph loader resolves each effect name to the child effects of its loaded asset,
        // with a limit of 128. Its continuations run through minecraft::execute.
        final CompletableFuture<Void> graph = GRAPHS.computeIfAbsent(
            key,
            graphKey -> BedrockParticleGraph.load(
                event,
                128,
                name -> asset(new Key(resources, name), generation).thenApply(loaded -> loaded.effect.childEffects()),
                minecraft::execute
            )
        );
        final CompletableFuture<Boolean> started = new CompletableFuture<>();
        // Completion moves to the client thread. The root starts only if the graph succeeded, no
        // stop happened since, the level is the same and the root asset loaded, placed by a pure
        // translation to origin at depth 0 with no parent.
        graph.whenComplete((v, error) -> minecraft.execute(() -> PENDING.complete(started, () -> {
            final Loaded loaded = loaded(key);
            return error == null
                && generation == GENERATION.get()
                && minecraft.level == requestedLevel
                && loaded != null
                && start(
                    key,
                    loaded,
                    environment,
                    initialization,
                    BedrockParticleAttachment.Matrix.translation(origin),
                    attachment,
                    0,
                    null,
                    null
                );
        })));
        return started;
    }

    /**
     * Returns the cached future for key, or else stores a new one and queues decoding. Futures
     * failed for cancellation or the cap are not stored, so a later call can try again.
     */
    private static CompletableFuture<Loaded> asset(final Key key, final long generation) {
        if (generation != GENERATION.get()) {
            return CompletableFuture.failedFuture(new IOException("Particle resource load was cancelled"));
        }
        final CompletableFuture<Loaded> existing = ASSETS.get(key);
        if (existing != null) {
            return existing;
        }
        if (ASSETS.size() >= 128) {
            return CompletableFuture.failedFuture(new IOException(
                "Particle resource load was cancelled or exceeds its limit"
            ));
        }
        final CompletableFuture<Loaded> result = new CompletableFuture<>();
        // The entry is stored before decoding is queued, so a second request for the same key gets
        // the same future instead of a second load.
        ASSETS.put(key, result);
        DECODER.execute(() -> load(key, generation, result));
        return result;
    }

    /**
     * Non-blocking lookup: null unless the asset future has already completed normally, so
     * getNow(null) never waits.
     */
    private static Loaded loaded(final Key key) {
        final CompletableFuture<Loaded> future = ASSETS.get(key);
        return future == null || !future.isDone() || future.isCompletedExceptionally() || future.isCancelled()
            ? null
            : future.getNow(null);
    }

    /**
     * Creates or reuses the emitter for one effect and returns whether it is running. With a
     * manual request, it reuses the emitter kept under key in the parent's manualChildren and
     * replaces it once dead. Depth above 16 stops chains of children from going on without end.
     */
    private static boolean start(
        final Key key,
        final Loaded loaded,
        final BedrockMolang environment,
        final BedrockMolang.Program initialization,
        final BedrockParticleAttachment.Matrix transform,
        final Supplier<BedrockParticleAttachment> attachment,
        final int depth,
        final BedrockParticleEvents.Request manual,
        final Playing parent
    ) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || depth > 16) {
            return false;
        }
        Playing created = null;
        try {
            // The attachment is sampled once. A supplier that returns null means whatever it
            // follows is gone, so nothing starts.
            final BedrockParticleAttachment sampledAttachment = attachment == null ? null : attachment.get();
            if (!valid(transform.origin()) || attachment != null && sampledAttachment == null) {
                return false;
            }
            // manual is non-null only when called from child, which always passes a parent.
            Playing playing = manual == null ? null : parent.manualChildren.get(key);
            if (playing != null && !playing.emitter.alive()) {
                parent.manualChildren.remove(key);
                playing = null;
            }
            if (playing == null) {
                // A manual request can only create an emitter for an effect that declares itself
                // manual.
                if (EMITTERS.size() >= 512 || manual != null && !loaded.effect.manual()) {
                    return false;
                }
                // A root runs its initialization program in the caller's environment before the
                // emitter is built. Children instead call emitter.initialize after creation,
                // below.
                if (parent == null) {
                    environment.evaluate(initialization, 0F);
                }
                final BedrockParticleBlocks.World world = BedrockNativeBlocks.world();
                final BedrockParticleEffect.Emitter emitter = loaded.effect.emitter(
                    environment,
                    ThreadLocalRandom.current(),
                    transform,
                    world,
                    COUNTS.queries(loaded.effect.identifier)
                );
                playing = new Playing(key, loaded, emitter, attachment, depth);
                // A final copy is needed because playing is reassigned above and so cannot be
                // captured by the dispatcher lambda. Events the emitter raises are then routed
                // through dispatch with this emitter as the parent.
                final Playing source = playing;
                emitter.dispatcher(action -> dispatch(source, action));
                EMITTERS.add(playing);
                // Remembered so the catch block can undo the registration if a later step throws.
                created = playing;
                COUNTS.created(loaded.effect.identifier);
                if (manual != null) {
                    parent.manualChildren.put(key, playing);
                }
            }
            playing.emitter.queryContext(sampledAttachment, minecraft.gameRenderer.mainCamera().position());
            if (parent != null) {
                playing.emitter.initialize(initialization);
            }
            if (manual != null) {
                // A manual request emits its particle into the existing emitter, bounded by the
                // particle budget that is left.
                playing.emitter.emit(manual.position(), manual.velocity(), available());
            }
            return true;
        } catch (final RuntimeException invalid) {
            if (created != null) {
                EMITTERS.remove(created);
                COUNTS.removed(loaded.effect.identifier);
                if (manual != null) {
                    parent.manualChildren.remove(key);
                }
            }
            ViaFabricPlusBedrock.impl().logger().warn("Could not initialize Bedrock particle {}", key.event, invalid);
            return false;
        }
    }

    /**
     * Room left under MAX_PARTICLES. For example, emitters holding 16,000 particles in total leave
     * 384.
     */
    private static int available() {
        int population = 0;
        for (final Playing playing : EMITTERS) {
            population += playing.emitter.size();
        }
        return MAX_PARTICLES - population;
    }

    /**
     * Routes an emitter's events: particle requests start child effects, and sounds play at their
     * position if it is finite.
     */
    private static void dispatch(final Playing parent, final BedrockParticleEvents.Action action) {
        switch (action) {
            case final BedrockParticleEvents.Request particle -> child(parent, particle);
            case final BedrockParticleEvents.Sound sound -> {
                final Vector3f position = sound.position();
                final Vec3 origin = new Vec3(position.x, position.y, position.z);
                if (valid(origin)) {
                    BedrockSoundPlayback.playLevel(parent.key.resources, sound.event(), origin);
                }
            }
        }
    }

    /**
     * Starts a child effect that a parent emitter requested. The child uses a fresh BedrockMolang
     * and runs at the parent's depth plus one. Children whose asset has not finished loading are
     * skipped without notice.
     */
    private static void child(final Playing parent, final BedrockParticleEvents.Request request) {
        final BedrockParticleEvents.Spawn spawn = request.spawn();
        final boolean manual = spawn.kind().manual();
        final BedrockParticleAttachment sampledAttachment = parent.attachment == null
            ? null
            : parent.attachment.get();
        // Only emitter-bound spawns follow the parent's attachment, and only while it still yields
        // a sample; other spawns take their transform from the request alone.
        final boolean bound = spawn.kind() == BedrockParticleEvents.Kind.EMITTER_BOUND
            && sampledAttachment != null;
        final BedrockParticleAttachment.Matrix transform = request.emitterTransform(
            bound ? sampledAttachment : null,
            parent.emitter.baseOrigin()
        );
        // The offset is computed once from the parent's base origin. The new supplier reapplies it
        // to each fresh sample of the parent's attachment, so the child keeps its distance as the
        // attachment moves.
        final Vec3 offset = bound ? sampledAttachment.childOffset(parent.emitter.baseOrigin()) : Vec3.ZERO;
        final Supplier<BedrockParticleAttachment> attachment = bound ? () -> {
            final BedrockParticleAttachment sampled = parent.attachment.get();
            return sampled == null ? null : sampled.withOffset(offset);
        } : null;
        final Key key = new Key(parent.key.resources, spawn.effect());
        final Loaded loaded = loaded(key);
        if (loaded != null) {
            start(
                key,
                loaded,
                new BedrockMolang(),
                spawn.initialization(),
                transform,
                attachment,
                parent.depth + 1,
                manual ? request : null,
                parent
            );
        }
    }

    /**
     * Runs on the decoder thread and completes result either on the client thread or, on failure
     * here, directly. An effect without a texture completes with no Rendering; it still runs but
     * extract draws nothing for it. Otherwise image bytes are reserved here and the texture is
     * registered later on the client thread.
     */
    private static void load(
        final Key key,
        final long generation,
        final CompletableFuture<Loaded> result
    ) {
        long bytes = 0L;
        try {
            final JsonObject document = key.resources.particle(key.event);
            if (document == null) {
                throw new IOException("Missing particle effect: " + key.event);
            }
            final BedrockParticleEffect effect = BedrockParticleEffect.read(document);
            for (final String diagnostic : effect.diagnostics()) {
                ViaFabricPlusBedrock.impl().logger().warn("Bedrock particle {}: {}", key.event, diagnostic);
            }
            final Optional<BufferedImage> decoded = BedrockParticleTexture.read(effect, key.resources);
            if (decoded.isEmpty()) {
                Minecraft.getInstance().execute(() -> {
                    if (generation != GENERATION.get()) {
                        result.completeExceptionally(new IOException("Particle resource load was cancelled"));
                    } else {
                        result.complete(new Loaded(effect, Optional.empty()));
                    }
                });
                return;
            }
            final BufferedImage image = decoded.orElseThrow();
            // Reserve an estimate of the decoded image plus its native copy against the shared budget
            bytes = (long) image.getWidth() * image.getHeight() * 8L;
            if (IMAGE_BYTES.addAndGet(bytes) > MAX_IMAGE_BYTES) {
                // Over budget: the reservation is undone and bytes is reset to zero, so the catch
                // block below does not release it a second time.
                IMAGE_BYTES.addAndGet(-bytes);
                bytes = 0L;
                throw new IOException("Particle images exceed the memory limit");
            }
            // An effectively final copy of bytes, so the client-thread lambda can capture it.
            final long reserved = bytes;
            Minecraft.getInstance().execute(() -> {
                // stop ran between decoding and registration: the reservation is given back and
                // the load fails as cancelled.
                if (generation != GENERATION.get()) {
                    IMAGE_BYTES.addAndGet(-reserved);
                    result.completeExceptionally(new IOException("Particle resource load was cancelled"));
                    return;
                }
                final Identifier texture = Identifier.fromNamespaceAndPath(
                    "viafabricplus-bedrock",
                    "particles/" + textureSequence++
                );
                try {
                    register(texture, image);
                    final RenderSetup.RenderSetupBuilder setup = RenderSetup
                        .builder(BedrockParticleRenderTypes.pipeline(effect.material))
                        .withTexture("Sampler0", texture)
                        .useLightmap();
                    // When the material has an order-independent transparency pipeline, its quads
                    // are sorted on upload and drawn with those pipelines.
                    BedrockParticleRenderTypes.oit(effect.material).ifPresent(oit -> setup
                        .sortOnUpload()
                        .setOitPipelines(oit));
                    final RenderType type = MixinBedrockParticleRenderType.viaFabricPlusBedrock$create(
                        "bedrock_particle",
                        setup.createRenderSetup()
                    );
                    result.complete(new Loaded(
                        effect,
                        Optional.of(new Rendering(texture, type, reserved))
                    ));
                } catch (final RuntimeException failure) {
                    // Registration or render-type setup failed: the texture is released and the
                    // reservation given back before the failure is passed on.
                    Minecraft.getInstance().getTextureManager().release(texture);
                    IMAGE_BYTES.addAndGet(-reserved);
                    result.completeExceptionally(failure);
                }
            });
        } catch (final Exception invalid) {
            // bytes is non-zero only while a reservation made in this call is still held.
            if (bytes != 0L) {
                IMAGE_BYTES.addAndGet(-bytes);
            }
            result.completeExceptionally(invalid);
            ViaFabricPlusBedrock.impl().logger().warn("Could not load Bedrock particle {}", key.event, invalid);
        }
    }

    /**
     * The generation is incremented first, so loads already in flight see the cancellation. The
     * clearing itself runs on the client thread, directly or queued.
     */
    public static void stop() {
        BedrockServerResources.clear();
        GENERATION.incrementAndGet();
        final Minecraft minecraft = Minecraft.getInstance();
        final Runnable clear = () -> {
            for (final CompletableFuture<Loaded> future : ASSETS.values()) {
                if (!future.isCompletedExceptionally() && !future.isCancelled()) {
                    // getNow(null) gives null for loads that have not finished, so only completed
                    // assets release their texture and byte reservation; pending futures are
                    // simply dropped from the map.
                    final Loaded loaded = future.getNow(null);
                    if (loaded != null) {
                        loaded.rendering.ifPresent(rendering -> {
                            minecraft.getTextureManager().release(rendering.texture);
                            IMAGE_BYTES.addAndGet(-rendering.bytes);
                        });
                    }
                }
            }
            ASSETS.clear();
            GRAPHS.clear();
            EMITTERS.clear();
            COUNTS.clear();
            previousClock = 0L;
            level = null;
        };
        if (minecraft.isSameThread()) {
            clear.run();
        } else {
            minecraft.execute(clear);
        }
    }

    /**
     * Called each frame with the frustum and camera. A level change calls stop and skips this
     * frame. Elapsed time is zero on the first frame and while paused, and is never negative.
     */
    public static void extract(
        final ParticlesRenderState state,
        final Frustum frustum,
        final Camera camera
    ) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        if (level != null && level != minecraft.level) {
            stop();
            return;
        }
        level = minecraft.level;
        final long clock = System.nanoTime();
        final long elapsed = previousClock == 0L || minecraft.isPaused()
            ? 0L
            : Math.max(0L, clock - previousClock);
        previousClock = clock;
        final List<Quad> quads = new ArrayList<>();
        // Collision boxes per block cell, rebuilt each frame. Only the first 4,096 cells are
        // cached; lookups beyond that still work but are recomputed each time.
        final Map<BlockPos, List<BedrockParticleCollision.Box>> collisionBoxes =
            new HashMap<>();
        final BedrockParticleCollision.Terrain terrain = (x, y, z) -> {
            final BlockPos cell = new BlockPos(x, y, z);
            final List<BedrockParticleCollision.Box> cached = collisionBoxes.get(cell);
            if (cached != null) {
                return cached;
            }
            final List<BedrockParticleCollision.Box> boxes = new ArrayList<>();
            for (final var shape : level.getBlockCollisions(
                null,
                new net.minecraft.world.phys.AABB(x, y, z, x + 1.0D, y + 1.0D, z + 1.0D)
            )) {
                for (final var box : shape.toAabbs()) {
                    boxes.add(new BedrockParticleCollision.Box(
                        (float) box.minX,
                        (float) box.minY,
                        (float) box.minZ,
                        (float) box.maxX,
                        (float) box.maxY,
                        (float) box.maxZ
                    ));
                }
            }
            final List<BedrockParticleCollision.Box> result = List.copyOf(boxes);
            if (collisionBoxes.size() < 4_096) {
                collisionBoxes.put(cell, result);
            }
            return result;
        };
        // The camera rotation, flattened into a 16-float matrix for the facing calculation.
        final BedrockParticleAttachment.Matrix cameraMatrix = new BedrockParticleAttachment.Matrix(
            new org.joml.Matrix4f().rotation(camera.rotation()).get(new float[16])
        );
        // Receives the emitter list and counts, plus functions giving each emitter's identifier,
        // liveness, per-frame step and particle count.
        BedrockParticleFrames.advance(
            EMITTERS,
            COUNTS,
            active -> active.loaded.effect.identifier,
            active -> active.emitter.alive(),
            active -> {
                final BedrockParticleAttachment playingAttachment = active.attachment == null
                    ? null
                    : active.attachment.get();
                // The interpolation decides from elapsed time whether an emitter step is due and
                // how long it is. Only then is the query context refreshed and the emitter
                // advanced with the particle budget and terrain.
                final OptionalLong update = active.interpolation.update(elapsed);
                if (update.isPresent()) {
                    active.emitter.queryContext(playingAttachment, camera.position());
                    active.emitter.advance(
                        update.getAsLong(),
                        BedrockParticlePlayback::available,
                        playingAttachment,
                        terrain
                    );
                }
                // Emitter log messages are drained every frame, whether or not a step ran.
                for (final String message : active.emitter.drainLogs()) {
                    ViaFabricPlusBedrock.impl().logger().debug(
                        "Bedrock particle {}: {}",
                        active.key.event,
                        message
                    );
                }
            },
            active -> active.emitter.size()
        );
        for (final Playing playing : EMITTERS) {
            final BedrockParticleAttachment attachment = playing.attachment == null
                ? null
                : playing.attachment.get();
            playing.emitter.queryContext(attachment, camera.position());
            // Visuals are computed even for effects without a texture; only quad building is
            // skipped for them.
            final List<BedrockParticleEffect.Visual> visuals = playing.emitter.visuals(
                playing.interpolation.render(playing.emitter.shortLived())
            );
            if (playing.loaded.rendering.isEmpty()) {
                continue;
            }
            final Rendering rendering = playing.loaded.rendering.orElseThrow();
            for (final BedrockParticleEffect.Visual visual : visuals) {
                final Vec3 position = new Vec3(
                    visual.position().x,
                    visual.position().y,
                    visual.position().z
                );
                // The diagonal of the visual's size. Non-finite positions or UVs, a zero size and
                // diagonals above 32,768 are all skipped.
                final double radius = Math.hypot(visual.width(), visual.height());
                if (!valid(position)
                    || !Float.isFinite(visual.u0())
                    || !Float.isFinite(visual.v0())
                    || !Float.isFinite(visual.u1())
                    || !Float.isFinite(visual.v1())
                    || radius <= 0.0D
                    || radius > 32_768.0D) {
                    continue;
                }
                // Positions are made camera-relative before the narrowing to float, which keeps
                // vertex precision when far from the origin.
                final Vec3 relative = position.subtract(camera.position());
                final BedrockParticleFacing.Basis facing = BedrockParticleFacing.basis(
                    visual.mode(),
                    new Vector3f((float) relative.x, (float) relative.y, (float) relative.z),
                    visual.direction(),
                    cameraMatrix,
                    visual.matrix()
                ).rotate(visual.rotation());
                if (!facing.finite()) {
                    continue;
                }
                final Vector3f extent = facing.extent(visual.width(), visual.height());
                if (!frustum.isVisible(new net.minecraft.world.phys.AABB(
                    position.x - extent.x,
                    position.y - extent.y,
                    position.z - extent.z,
                    position.x + extent.x,
                    position.y + extent.y,
                    position.z + extent.z
                ))) {
                    continue;
                }
                // Effects that use lighting sample the block light at the particle's cell; others
                // get a fixed light value.
                final int light = playing.loaded.effect.lighting
                    ? LightCoordsUtil.getLightCoords(level, BlockPos.containing(position))
                    : 15728880;
                quads.add(new Quad(
                    rendering.type,
                    (float) relative.x,
                    (float) relative.y,
                    (float) relative.z,
                    facing,
                    visual.width(),
                    visual.height(),
                    visual.u0(),
                    visual.v0(),
                    visual.u1(),
                    visual.v1(),
                    visual.color(),
                    light
                ));
            }
        }
        if (quads.isEmpty()) {
            return;
        }
        // The render group runs later, so it gets an immutable copy of the quads.
        final List<Quad> snapshot = List.copyOf(quads);
        final net.minecraft.client.renderer.state.level.ParticleGroupRenderState frame = (
            collector,
            frameState) -> {
            final PoseStack poses = new PoseStack();
            for (final Quad quad : snapshot) {
                collector.submitCustomGeometry(poses, quad.type, (pose, vertices) -> {
                    // Corner order traced: (1,-1) takes (u1,v1), (1,1) takes (u1,v0), (-1,1) takes
                    // (u0,v0) and (-1,-1) takes (u0,v1). Each corner is scaled by width and height
                    // and mapped through the facing basis.
                    final float[] x = {1.0F, 1.0F, -1.0F, -1.0F};
                    final float[] y = {-1.0F, 1.0F, 1.0F, -1.0F};
                    final float[] u = {quad.u1, quad.u1, quad.u0, quad.u0};
                    final float[] v = {quad.v1, quad.v0, quad.v0, quad.v1};
                    for (int index = 0; index < 4; index++) {
                        final Vector3f point = quad.facing.point(
                            x[index] * quad.width,
                            y[index] * quad.height
                        );
                        vertices
                            .addVertex(point.x + quad.x, point.y + quad.y, point.z + quad.z)
                            .setUv(u[index], v[index])
                            .setColor(quad.color)
                            .setLight(quad.light);
                    }
                });
            }
        };
        state.add(frame);
    }

    /**
     * False for null or for any infinite or NaN coordinate.
     */
    private static boolean valid(final Vec3 position) {
        return position != null
            && Double.isFinite(position.x)
            && Double.isFinite(position.y)
            && Double.isFinite(position.z);
    }

    /**
     * Copies the image into a NativeImage pixel by pixel and registers it as a dynamic texture. If
     * anything throws, the native image is closed and the exception passed on.
     */
    private static void register(final Identifier texture, final BufferedImage image) {
        final NativeImage pixels = new NativeImage(image.getWidth(), image.getHeight(), false);
        try {
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    // Example: ARGB 0xFF112233 becomes 0xFF332211; alpha and green stay where they
                    // are.
                    final int argb = image.getRGB(x, y);
                    // Swap the red and blue channels to convert ARGB into ABGR
                    pixels.setPixelABGR(
                        x,
                        y,
                        argb & 0xFF00FF00
                            | (argb & 0xFF) << 16
                            | argb >>> 16 & 0xFF
                    );
                }
            }
            Minecraft.getInstance().getTextureManager().register(
                texture,
                new DynamicTexture(texture::toString, pixels)
            );
        } catch (final RuntimeException invalid) {
            pixels.close();
            throw invalid;
        }
    }

    /**
     * Identifies one effect within one resource library; used as the key of ASSETS and GRAPHS and
     * of manualChildren.
     */
    private record Key(BedrockResourceLibrary resources, String event) {
    }

    /**
     * bytes is the reservation that stop gives back when it releases the texture.
     */
    private record Rendering(Identifier texture, RenderType type, long bytes) {
    }

    /**
     * rendering is empty when the effect has no texture.
     */
    private record Loaded(BedrockParticleEffect effect, Optional<Rendering> rendering) {
    }

    /**
     * One running emitter together with what it needs to keep running and spawn children.
     */
    private static final class Playing {

        final Key key;
        final Loaded loaded;
        final BedrockParticleEffect.Emitter emitter;
        final Supplier<BedrockParticleAttachment> attachment;
        /**
         * Distance from the root effect; start refuses anything deeper than 16.
         */
        final int depth;
        final BedrockParticleInterpolation interpolation = new BedrockParticleInterpolation(2);
        /**
         * Emitters started by manual requests, one per child key, so repeated requests emit into
         * the same emitter.
         */
        final Map<Key, Playing> manualChildren = new HashMap<>();

        Playing(
            final Key key,
            final Loaded loaded,
            final BedrockParticleEffect.Emitter emitter,
            final Supplier<BedrockParticleAttachment> attachment,
            final int depth
        ) {
            this.key = key;
            this.loaded = loaded;
            this.emitter = emitter;
            this.attachment = attachment;
            this.depth = depth;
        }
    }

    /**
     * x, y and z are the camera-relative centre. The corners are built from plus or minus width
     * and height through facing.
     */
    private record Quad(
        RenderType type,
        float x,
        float y,
        float z,
        BedrockParticleFacing.Basis facing,
        float width,
        float height,
        float u0,
        float v0,
        float u1,
        float v1,
        int color,
        int light
    ) {
    }
}
