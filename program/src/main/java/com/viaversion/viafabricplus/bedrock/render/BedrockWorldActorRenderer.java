/*
 * Decides whether an entity can be drawn from a Bedrock actor snapshot, samples that actor's
 * animation scripts into a frame, and submits the frame's models. For a given entity, prepare must
 * succeed before extractRenderState, because extractRenderState reads the Actor and frame that
 * prepare stored and uploads nothing itself. Appearances, models, textures and render types are
 * cached per renderer and shared by all entities. Every cache is wiped by clear whenever the
 * accepted resource storage or the entity's level changes.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockBoneAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockEntityResources;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockParticleQueries;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockPlayerControllers;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockWorldActorAppearance;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

import org.cube.converter.model.element.Parent;

/**
 * Renders local Bedrock visuals attached to server-authoritative actors.
 */
public final class BedrockWorldActorRenderer extends EntityRenderer<Entity, BedrockWorldActorRenderer.State> {
    /**
     * Weak keys let an entity's Actor be dropped once nothing else references that entity.
     */
    private final Map<Entity, Actor> actors = new WeakHashMap<>();
    /**
     * An empty Optional records a failed appearance load, so the same storage is not retried on
     * every frame.
     */
    private final Map<ResourcePackStorage, Optional<BedrockWorldActorAppearance>> appearances = new HashMap<>();
    /**
     * The visible bone set is part of the key, so surfaces with different visibility rules get
     * separate models built from the same geometry.
     */
    private final Map<ModelKey, Model<EntityRenderState>> models = new HashMap<>();
    private final Map<TextureKey, Identifier> textures = new HashMap<>();
    /**
     * The third constructor argument turns on access order, so removeEldestEntry evicts the least
     * recently used render type as soon as a 257th distinct material is added.
     */
    private final Map<MaterialKey, RenderType> renderTypes = new LinkedHashMap<>(16, .75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<MaterialKey, RenderType> entry) {
            return size() > 256;
        }
    };
    /**
     * Storage seen by the last prepare call, compared by identity to detect a change.
     */
    private ResourcePackStorage accepted;
    private Object level;
    /**
     * A random UUID segment gives each renderer instance its own texture id namespace.
     */
    private final String textureRoot = "world_actors/" + UUID.randomUUID() + "/";

    public BedrockWorldActorRenderer(final EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    /**
     * Releases actor scripts, caches, models and retained dynamic textures.
     */
    public void clear() {
        // Registered dynamic textures are released before their ids are forgotten; later uploads
        // reuse the id counter from zero.
        textures.values().forEach(Minecraft.getInstance().getTextureManager()::release);
        textures.clear();
        models.clear();
        renderTypes.clear();
        actors.clear();
        appearances.clear();
        accepted = null;
        level = null;
    }

    /**
     * Samples the actor's scripts at most once per render age.
     */
    public boolean prepare(final Entity entity, final EntityRenderer<Entity, ?> original) {
        final ResourcePackStorage accepted = BedrockActorResources.get();
        // Any change of storage or level discards every cached actor, model and texture, because
        // cached objects are keyed to the old storage.
        if (this.accepted != accepted || level != entity.level()) {
            clear();
            this.accepted = accepted;
            level = entity.level();
        }
        final NativeActorMessage.Snapshot snapshot = BedrockActorState.state(entity.getUUID());
        // This check runs after the reset above, so a null storage still clears the caches before
        // returning false.
        if (accepted == null || snapshot == null || !entity.isAlive() || entity.isInvisible() || entity instanceof Avatar) return false;
        if (entity instanceof final LivingEntity living) {
            if (living.isPassenger() || living.isSleeping()) return false;
            // Actors with any equipped item are left to the vanilla renderer.
            for (final EquipmentSlot slot : EquipmentSlot.values()) if (!living.getItemBySlot(slot).isEmpty()) return false;
        } else if (!(entity instanceof final EndCrystal crystal) || crystal.getBeamTarget() != null) return false;
        final ResourcePackStorage packs = BedrockEntityResources.get(accepted, snapshot.identifier());
        if (packs == null) return false;

        // Appearances are keyed by the resolved pack storage alone; the snapshot identifier is
        // used only the first time that storage is seen.
        final BedrockWorldActorAppearance appearance = appearances.computeIfAbsent(packs, ignored -> {
            try {
                return Optional.of(new BedrockWorldActorAppearance(packs, snapshot.identifier()));
            } catch (IOException | RuntimeException exception) {
                return Optional.empty();
            }
        }).orElse(null);
        if (appearance == null) return false;

        Actor actor = actors.get(entity);
        // A new Actor is created when the entity has none, its pack storage changed, or the
        // snapshot carries a different lifetime UUID. The new Actor has a cleared failure flag and
        // a NaN age.
        if (actor == null || actor.packs != packs || !actor.lifetime.equals(snapshot.lifetime())) {
            actor = new Actor(packs, snapshot.lifetime(), appearance.playback());
            actors.put(entity, actor);
        }
        // A failed Actor stays failed until one of the conditions above replaces it.
        if (actor.failed) return false;
        final float partial = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        final float age = entity.tickCount + partial;
        // Age is ticks plus the partial tick, for example 40 + 0.25 = 40.25. Repeated calls at the
        // same age reuse the stored result, and the NaN starting age never compares equal, so the
        // first call always samples.
        if (actor.age == age) return actor.frame != null;
        actor.age = age;
        final float yaw = entity instanceof final LivingEntity living
                ? Mth.rotLerp(partial, living.yBodyRotO, living.yBodyRot)
                : Mth.rotLerp(partial, entity.yRotO, entity.getYRot());
        // Vector from the entity's interpolated position to the camera.
        final Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera()
                .position().subtract(entity.getPosition(partial));
        // Ticks are converted to seconds at 20 per tick, so age 40.25 becomes 2.0125 s.
        final BedrockActorAnimation.Frame actorFrame = new BedrockActorFrame(
                age / 20F, yaw, camera.x, camera.y, camera.z
        ).input(snapshot);
        // Copied so the entity-specific queries below do not alter the frame's own map.
        final Map<String, Object> queries = new HashMap<>(actorFrame.queries());
        queries.put("is_alive", true);
        queries.put("is_on_ground", entity.onGround());
        queries.put("is_in_water", entity.isInWater());
        queries.put("is_in_ui", false);
        queries.put("is_first_person", false);
        // Wrong arity or an unknown property throws. An exception that escapes sampling is caught
        // below and marks the actor failed.
        queries.put("property", (BedrockActorAnimation.Query) args -> {
            if (args.size() != 1 || !snapshot.properties().containsKey(String.valueOf(args.getFirst()))) {
                throw new IllegalArgumentException("Missing native entity property");
            }
            return snapshot.properties().get(String.valueOf(args.getFirst()));
        });
        queries.put("position_delta", positionDeltaQuery(entity));
        if (entity instanceof final LivingEntity living) {
            queries.put("target_x_rotation", Mth.rotLerp(partial, entity.xRotO, entity.getXRot()));
            // Head yaw is expressed relative to the interpolated body yaw.
            queries.put("target_y_rotation", Mth.rotLerp(partial, living.yHeadRotO, living.yHeadRot) - yaw);
            queries.put("modified_distance_moved", living.walkAnimation.position(partial));
            queries.put("modified_move_speed", living.walkAnimation.speed(partial));
            queries.put("ground_speed", BedrockParticleQueries.groundSpeed(entity.getDeltaMovement()));
            // Sleeping, riding and equipped entities were rejected above, so these queries can
            // return fixed values.
            queries.put("is_sleeping", false);
            queries.put("is_riding", false);
            queries.put("is_using_item", false);
            queries.put("get_equipped_item_name", (BedrockActorAnimation.Query) args -> "");
            queries.put("is_item_name_any", (BedrockActorAnimation.Query) args -> false);
        } else if (entity instanceof final EndCrystal crystal) queries.put("show_bottom", crystal.showsBottom());
        try {
            // Current animation commands are applied before sampling so that the sampled frame
            // reflects them.
            actor.playback.commands(BedrockActorState.animations(entity.getUUID()));
            // The shadow radius comes from the entity's own renderer state, not from the actor
            // scripts.
            actor.shadowRadius = original.createRenderState(entity, partial).shadowRadius;
            actor.frame = actor.playback.sample(age / 20F, new BedrockActorAnimation.Frame(
                    queries, actorVariables(entity, partial)
            ));
            actor.yaw = yaw;
            actor.scale = snapshot.scale();
            // A null sample is treated as a failure and is not retried for this Actor.
            if (actor.frame == null) {
                actor.failed = true;
                return false;
            }
            // Textures are uploaded here so that extractRenderState can look them up by storage
            // and path.
            for (final BedrockWorldActorAppearance.Draw draw : actor.frame.draws()) texture(packs, draw);
            return true;
        } catch (IOException | RuntimeException exception) {
            actor.failed = true;
            actor.frame = null;
            return false;
        }
    }

    /**
     * Exposes native shulker variables to actor scripts.
     */
    static Map<String, Float> actorVariables(final Entity entity, final float partial) {
        // Immutable map. The attach face's 3D data value is passed as a float so scripts see a
        // number.
        return entity instanceof final Shulker shulker ? Map.of(
                "shulker.peekamount", shulker.getClientPeekAmount(partial),
                "shulker.facingdirection", (float) shulker.getAttachFace().get3DDataValue()
        ) : Map.of();
    }

    /**
     * The delta is captured when the query is built, not when it is called. Index 0, 1 or 2
     * selects x, y or z, so x moving from 10.0 to 10.3 yields about 0.3 for index 0. Any other
     * index or argument count yields 0.
     */
    static BedrockActorAnimation.Query positionDeltaQuery(final Entity entity) {
        final double dx = entity.getX() - entity.xo;
        final double dy = entity.getY() - entity.yo;
        final double dz = entity.getZ() - entity.zo;
        return args -> args.size() == 1 ? switch (((Number) args.getFirst()).intValue()) {
            case 0 -> dx;
            case 1 -> dy;
            case 2 -> dz;
            default -> 0D;
        } : 0D;
    }

    @Override
    public void extractRenderState(final Entity entity, final State state, final float partial) {
        super.extractRenderState(entity, state, partial);
        // Assumes prepare returned true for this entity. A missing Actor or a null frame would
        // fail with a NullPointerException here.
        final Actor actor = actors.get(entity);
        state.nativeShadowRadius = actor.shadowRadius;
        state.pose = actor.frame.pose();
        state.yaw = actor.yaw;
        state.scale = actor.scale;
        state.scriptScale = actor.frame.scale();
        // The overlay is tinted as hurt while hurtTime is positive.
        state.overlay = OverlayTexture.pack(0F, entity instanceof final LivingEntity living && living.hurtTime > 0);
        final List<Draw> draws = new ArrayList<>();
        for (final BedrockWorldActorAppearance.Draw draw : actor.frame.draws()) {
            final BedrockPlayerControllers.Surface surface = draw.surface();
            // A bone starts visible and the last matching rule decides. For example, a hide rule
            // followed by a show rule for the same name leaves the bone visible.
            final Set<String> bones = draw.geometry().getParents().stream()
                    .map(Parent::getName)
                    .filter(name -> {
                        boolean visible = true;
                        for (final BedrockPlayerControllers.Visibility rule : surface.visibility()) {
                            if (rule.matches(name)) visible = rule.visible();
                        }
                        return visible;
                    })
                    .collect(Collectors.toSet());
            final Model<EntityRenderState> model = models.computeIfAbsent(
                    new ModelKey(actor.packs, surface.geometry(), bones),
                    key -> BedrockGeometry.entityModel(draw.geometry(), bones)
            );
            final BedrockPlayerControllers.Uv uv = surface.uv();
            // The nether-lighting flag is read on every frame, so a change produces a different
            // key and a new render type.
            final MaterialKey material = new MaterialKey(
                    textures.get(new TextureKey(actor.packs, surface.texture())),
                    draw.material(), surface.ignoreLighting(), surface.lightMultiplier(),
                    new BedrockActorUvTransform(uv.offsetX(), uv.offsetY(), uv.scaleX(), uv.scaleY()),
                    BedrockActorRenderTypes.usesNetherLighting()
            );
            final RenderType type = renderTypes.computeIfAbsent(material, key -> BedrockActorRenderTypes.create(
                    key.texture(), key.material().cull(), key.ignoreLighting(), key.material().emissive(),
                    key.multiplier(), key.uv(), key.nether()
            ));
            draws.add(new Draw(model, type, surface.ignoreLighting()));
        }
        // Immutable copy, so the state does not share the working list.
        state.draws = List.copyOf(draws);
    }

    /**
     * Uploads a surface's image at most once per storage and path pair.
     */
    private void texture(final ResourcePackStorage packs, final BedrockWorldActorAppearance.Draw draw) {
        final TextureKey key = new TextureKey(packs, draw.surface().texture());
        if (textures.containsKey(key)) return;
        final BufferedImage image = draw.image();
        final NativeImage pixels = new NativeImage(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++) {
            final int argb = image.getRGB(x, y);
            // Turns getRGB's ARGB value into ABGR by swapping the red and blue bytes: 0xFF112233
            // becomes 0xFF332211.
            pixels.setPixelABGR(x, y, (argb & 0xFF00FF00) | ((argb & 0xFF) << 16) | ((argb >>> 16) & 0xFF));
        }
        // Ids are numbered by the current map size, which only grows until clear releases every
        // texture.
        final Identifier id = Identifier.fromNamespaceAndPath("viafabricplus-bedrock", textureRoot + textures.size());
        Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(id::toString, pixels));
        textures.put(key, id);
    }

    @Override
    protected float getShadowRadius(final State state) {
        return state.nativeShadowRadius;
    }

    @Override
    public void submit(final State state, final PoseStack poses, final SubmitNodeCollector nodes, final CameraRenderState camera) {
        // The try/finally pops the pose stack even if a submission throws, keeping pushes and pops
        // balanced.
        poses.pushPose();
        try {
            BedrockEntityRenderer.applyActorTransform(poses, state.yaw, state.scale);
            // Script scale is applied around a point 1.5 units up, which stays fixed: with scale
            // 2, y = 1.5 stays at 1.5 and y = 0 moves to -1.5.
            poses.translate(0F, 1.5F, 0F);
            poses.scale(state.scriptScale.x(), state.scriptScale.y(), state.scriptScale.z());
            poses.translate(0F, -1.5F, 0F);
            for (final Draw draw : state.draws) {
                nodes.submitModel(
                        draw.model(), state, poses, draw.type(),
                        BedrockActorRenderTypes.lightCoords(state.lightCoords, draw.ignoreLighting()),
                        state.overlay, state.outlineColor
                );
            }
        } finally {
            poses.popPose();
        }
        // The base renderer's submission runs with the pose stack as it was on entry.
        super.submit(state, poses, nodes, camera);
    }

    /**
     * Per-frame data copied out of an Actor; visibility is always reported as unspecified.
     */
    public static final class State extends EntityRenderState implements BedrockAnimatedEntityState {
        private Map<String, BedrockBoneAnimation.Transform> pose = Map.of();
        private float yaw, scale, nativeShadowRadius;
        private int overlay;
        private BedrockBoneAnimation.Vector scriptScale;
        private List<Draw> draws = List.of();

        @Override
        public Map<String, BedrockBoneAnimation.Transform> pose() {
            return pose;
        }

        @Override
        public BedrockActorAnimation.Visibility visibility() {
            return BedrockActorAnimation.Visibility.UNSPECIFIED;
        }
    }

    /**
     * Cached sampling result and failure flag for one entity. It is valid only for its storage and
     * lifetime UUID.
     */
    private static final class Actor {
        private final ResourcePackStorage packs;
        private final UUID lifetime;
        private final BedrockWorldActorAppearance.Playback playback;
        /**
         * Age starts as NaN so that the first prepare call always samples.
         */
        private float age = Float.NaN, yaw, scale, shadowRadius;
        private boolean failed;
        private BedrockWorldActorAppearance.Frame frame;

        private Actor(final ResourcePackStorage packs, final UUID lifetime, final BedrockWorldActorAppearance.Playback playback) {
            this.packs = packs;
            this.lifetime = lifetime;
            this.playback = playback;
        }
    }

    private record TextureKey(ResourcePackStorage packs, String path) {
    }

    /**
     * Record equality compares the bone sets by content, so equal visibility results share one
     * model.
     */
    private record ModelKey(ResourcePackStorage packs, String geometry, Set<String> bones) {
    }

    /**
     * Every input to BedrockActorRenderTypes.create, so equal keys can share one cached render
     * type.
     */
    private record MaterialKey(
            Identifier texture, BedrockActorMaterialDefinitions.AlphaTest material, boolean ignoreLighting,
            float multiplier, BedrockActorUvTransform uv, boolean nether
    ) {
    }

    private record Draw(Model<EntityRenderState> model, RenderType type, boolean ignoreLighting) {
    }
}
