/*
 * Builds and registers the shader pipelines for Bedrock actor rendering, and creates render types
 * that pick one of them by flag combination. PIPELINES is built once in a fixed order, and
 * selectPipeline and selectGuiPipeline compute indexes into it, so the list order and the index
 * arithmetic must stay in step. create and createGui attach the texture, lightmap, overlay, light
 * multiplier and UV transform to the chosen pipeline. usesNetherLighting and lightCoords supply
 * lighting inputs for callers.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.renderpearl.api.pipeline.BlendFactor;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockActorRenderType;
import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.draberia.viabedrock.protocol.data.enums.Dimension;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;

public final class BedrockActorRenderTypes {

    /**
     * Indexes 0-7 are world pipelines, where cull adds 1, ignoreLighting adds 2 and emissive adds
     * 4. Indexes 8-11 are nether-lighting pipelines, with cull adding 1, emissive adding 2 and no
     * ignoreLighting. Indexes 12-19 repeat the 0-7 layout for GUI. Inserting or reordering any
     * entry shifts every index the selectors return.
     */
    public static final List<RenderPipeline> PIPELINES = List.of(
        pipeline(false, false, false, false),
        pipeline(true, false, false, false),
        pipeline(false, true, false, false),
        pipeline(true, true, false, false),
        pipeline(false, false, true, false),
        pipeline(true, false, true, false),
        pipeline(false, true, true, false),
        pipeline(true, true, true, false),
        pipeline(false, false, false, true),
        pipeline(true, false, false, true),
        pipeline(false, false, true, true),
        pipeline(true, false, true, true),
        pipeline(false, false, false, false, true),
        pipeline(true, false, false, false, true),
        pipeline(false, true, false, false, true),
        pipeline(true, true, false, false, true),
        pipeline(false, false, true, false, true),
        pipeline(true, false, true, false, true),
        pipeline(false, true, true, false, true),
        pipeline(true, true, true, false, true)
    );

    private BedrockActorRenderTypes() {
    }

    /**
     * Overload for non-GUI pipelines.
     */
    private static RenderPipeline pipeline(final boolean cull,
                                           final boolean ignoreLighting,
                                           final boolean emissive,
                                           final boolean netherLighting) {
        return pipeline(cull, ignoreLighting, emissive, netherLighting, false);
    }

    private static RenderPipeline pipeline(final boolean cull,
                                           final boolean ignoreLighting,
                                           final boolean emissive,
                                           final boolean netherLighting,
                                           final boolean gui) {
        // The location embeds every flag, so each of the twenty combinations gets a distinct id,
        // e.g. pipeline/actor_true_false_false_false for cull only, with _gui appended for GUI.
        final RenderPipeline.Builder builder = RenderPipeline.builder(RenderPipelines.ENTITY_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath(
                "viafabricplus-bedrock",
                "pipeline/actor_" + cull + "_" + ignoreLighting + "_" + emissive + "_" + netherLighting + (gui ? "_gui" : "")
            ))
            .withVertexShader(Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "core/bedrock_actor"))
            .withFragmentShader(Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "core/bedrock_actor"))
            .withBindGroupLayout(BindGroupLayouts.SAMPLER1)
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withCull(cull);
        // GUI pipelines define GUI_PORTRAIT and replace the default colour target with blending
        // built from the SRC_ALPHA, ONE_MINUS_SRC_ALPHA, ONE and ONE_MINUS_SRC_ALPHA factors.
        if (gui) {
            builder.withShaderDefine("GUI_PORTRAIT")
                .withColorTargetState(new ColorTargetState(new BlendFunction(
                    BlendFactor.SRC_ALPHA,
                    BlendFactor.ONE_MINUS_SRC_ALPHA,
                    BlendFactor.ONE,
                    BlendFactor.ONE_MINUS_SRC_ALPHA
                )));
        }
        // Each remaining flag only adds a shader define, which the shared bedrock_actor shaders
        // can branch on.
        if (ignoreLighting) {
            builder.withShaderDefine("IGNORE_LIGHTING");
        }
        if (netherLighting) {
            builder.withShaderDefine("NETHER_LIGHTING");
        }
        if (emissive) {
            builder.withShaderDefine("USE_EMISSIVE");
        }
        // The companion pipeline passed to register is chosen by precedence: gui, then emissive,
        // then ignoreLighting, then cull, else plain cutout. An emissive culled pipeline therefore
        // pairs with EYES, and netherLighting never affects the choice.
        final RenderPipeline shaderPipeline = gui
            ? RenderPipelines.ENTITY_TRANSLUCENT
            : emissive
            ? RenderPipelines.EYES
            : ignoreLighting
            ? RenderPipelines.ENTITY_CUTOUT_Z_OFFSET
            : cull
            ? RenderPipelines.ENTITY_CUTOUT_CULL
            : RenderPipelines.ENTITY_CUTOUT;
        return BedrockShaderPipelines.register(builder.build(), shaderPipeline);
    }

    /**
     * When lighting is ignored, the incoming light is discarded entirely rather than combined with
     * the fixed value.
     */
    public static int lightCoords(final int light, final boolean ignoreLighting) {
        // Full block and sky light
        return ignoreLighting ? 15728880 : light;
    }

    /**
     * Prefers the dimension from the Bedrock ChunkTracker on the active connection, and falls back
     * to the client level only when there is no connection or no tracker. Without a level, the
     * result is false.
     */
    public static boolean usesNetherLighting() {
        final UserConnection connection = ViaFabricPlus.api().userConnection();
        if (connection != null && connection.has(ChunkTracker.class)) {
            return connection.get(ChunkTracker.class).getDimension() == Dimension.NETHER;
        }

        final ClientLevel level = Minecraft.getInstance().level;
        return level != null && level.dimension().equals(Level.NETHER);
    }

    public static RenderType create(final Identifier texture,
                                    final boolean cull,
                                    final boolean ignoreLighting,
                                    final boolean emissive,
                                    final float multiplier,
                                    final BedrockActorUvTransform uv,
                                    final boolean netherLighting) {
        // Every call makes a new RenderType, and the multiplier and UV transform are stored on
        // that instance through the IBedrockActorRenderType cast.
        final RenderType type = RenderType.create(
            "bedrock_actor",
            RenderSetup.builder(selectPipeline(cull, ignoreLighting, emissive, netherLighting))
                .withTexture("Sampler0", texture)
                .useLightmap()
                .useOverlay()
                .createRenderSetup()
        );
        ((IBedrockActorRenderType) type).bedrock$lightColorMultiplier(multiplier);
        ((IBedrockActorRenderType) type).bedrock$uvTransform(uv);
        // Only emissive world types are registered with BedrockShaderEmission, and createGui never
        // does this.
        if (emissive) {
            BedrockShaderEmission.register(type, texture, cull, ignoreLighting, multiplier, uv, netherLighting);
        }
        return type;
    }

    public static RenderType createGui(final Identifier texture,
                                       final boolean cull,
                                       final boolean ignoreLighting,
                                       final boolean emissive,
                                       final float multiplier,
                                       final BedrockActorUvTransform uv) {
        // GUI types take no netherLighting input and always select from the GUI block of
        // PIPELINES.
        final RenderType type = RenderType.create(
            "bedrock_gui_actor",
            RenderSetup.builder(selectGuiPipeline(cull, ignoreLighting, emissive))
                .withTexture("Sampler0", texture)
                .useLightmap()
                .useOverlay()
                .createRenderSetup()
        );
        ((IBedrockActorRenderType) type).bedrock$lightColorMultiplier(multiplier);
        ((IBedrockActorRenderType) type).bedrock$uvTransform(uv);
        return type;
    }

    static RenderPipeline selectGuiPipeline(final boolean cull,
                                            final boolean ignoreLighting,
                                            final boolean emissive) {
        // Example: cull with emissive gives 12+4+1 = 17, which is pipeline(true, false, true,
        // false, true).
        return PIPELINES.get(12
            + (emissive ? 4 : 0)
            + (ignoreLighting ? 2 : 0)
            + (cull ? 1 : 0));
    }

    static RenderPipeline selectPipeline(final boolean cull,
                                         final boolean ignoreLighting,
                                         final boolean emissive,
                                         final boolean netherLighting) {
        // The nether family is used only when lighting is not ignored; there emissive adds 2
        // instead of 4. Nether, emissive and cull give 8+2+1 = 11, while nether with
        // ignoreLighting and cull falls back to 2+1 = 3.
        final var lightingFamily = netherLighting && !ignoreLighting
            ? 8 + (emissive ? 2 : 0)
            : (emissive ? 4 : 0) + (ignoreLighting ? 2 : 0);
        return PIPELINES.get(lightingFamily + (cull ? 1 : 0));
    }

}
