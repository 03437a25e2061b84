/*
 * Builds renderable frames for a server-side Bedrock actor from resource-pack data. The
 * constructor loads the actor's entity definition, its server animation graph and the material
 * definitions. Each Playback keeps its own animation and render-controller state, and each sample
 * poses the bones, selects surfaces and resolves every surface into a controller, geometry,
 * alpha-test material and texture. Any missing piece yields null instead of a partial frame.
 * Decoded textures are cached by shortname in a map shared by all playbacks of one appearance.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.viaversion.viafabricplus.bedrock.render.BedrockActorMaterialDefinitions;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.draberia.viabedrock.api.model.NativeAnimationControllers;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

import org.cube.converter.data.bedrock.BedrockEntityData;
import org.cube.converter.data.bedrock.controller.BedrockRenderController;
import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;

/// Server-actor appearance evaluator. A frame is only produced when the
/// animation graph has no effects and every selected surface resolves locally.
public final class BedrockWorldActorAppearance {

    /**
     * Only found textures are stored, so a texture no pack provides is searched for again on every
     * sample.
     */
    private final Map<String, BufferedImage> images = new HashMap<>();
    private final ResourcePackStorage packs;
    private final BedrockActorAnimation graph;
    private final BedrockEntityData definition;
    private final BedrockActorMaterialDefinitions materials;

    /// @param actor Bedrock actor identifier
    public BedrockWorldActorAppearance(ResourcePackStorage packs, String actor) throws IOException {
        this.packs = packs;
        this.definition = packs.getEntities().get(actor).entityData();
        this.graph = BedrockActorAnimation.serverEntity(packs, actor);
        this.materials = BedrockActorMaterialDefinitions.load(packs);
    }

    public Playback playback() {
        return new Playback();
    }

    /// Retains animation clocks and controller state independently from the
    /// renderer. One Bedrock actor occurrence should own one playback.
    public final class Playback {

        /**
         * Each Playback gets a fresh animation playback and controller evaluator from the shared
         * graph and definition, so two occurrences never share clocks or controller state.
         */
        private final BedrockActorAnimation.Playback animation = graph.playback();
        private final BedrockPlayerControllers controllers =
            new BedrockPlayerControllers(definition, packs.getRenderControllers().renderControllers());

        public void commands(NativeAnimationControllers commands) {
            animation.commands(commands);
        }

        /// Evaluates one frame, or returns null when the appearance cannot be
        /// fully resolved.
        ///
        /// @param dt seconds since the previous frame
        /// @param input exactly one native actor snapshot
        public Frame sample(float dt, BedrockActorAnimation.Frame input) throws IOException {
            // Graphs with effects are not rendered.
            if (graph.hasEffects()) {
                return null;
            }
            // Sampling advances the animation clocks by dt first; controller selection and scale
            // are then read from the same playback.
            final Map<String, BedrockBoneAnimation.Transform> pose = animation.sample(dt, input, false, null, null);
            final BedrockPlayerControllers.Selection selected = animation.renderControllers(controllers);
            final BedrockBoneAnimation.Vector scale = animation.scale();
            // Incomplete queries or an empty surface selection means the frame cannot be trusted,
            // so null is returned.
            if (!animation.hasCompleteQueries() || selected.surfaces().isEmpty()) {
                return null;
            }
            final List<Draw> draws = new ArrayList<>();
            for (BedrockPlayerControllers.Surface surface : selected.surfaces()) {
                // The controller is looked up by the name the selection reports; an unknown name
                // aborts the whole frame.
                final BedrockRenderController controller = packs.getRenderControllers().renderControllers()
                    .get(surface.controller());
                // Only controllers with a single wildcard material mapping are supported.
                if (controller == null || !controller.materialsMap().keySet().equals(Set.of("*"))) {
                    return null;
                }
                final BedrockGeometryModel geometry = packs.getModels().entityModels().get(surface.geometry());
                final BedrockActorMaterialDefinitions.AlphaTest material =
                    materials.alphaTest(surface.material()).orElse(null);
                if (geometry == null || material == null) {
                    return null;
                }
                BufferedImage texture = images.get(surface.texture());
                if (texture == null) {
                    // Packs are searched top to bottom and the first one holding the shortname
                    // wins, so higher packs override lower ones.
                    for (ResourcePack source : packs.getPackStackTopToBottom()) {
                        final Content.LazyImage image = source.content().getShortnameImage(surface.texture());
                        if (image != null) {
                            texture = image.getImage();
                            images.put(surface.texture(), texture);
                            break;
                        }
                    }
                }
                if (texture == null) {
                    return null;
                }
                draws.add(new Draw(surface, geometry, texture, material));
            }
            // The draw list is copied into an immutable list, so a returned Frame cannot be
            // changed through draws.
            return new Frame(pose, scale, List.copyOf(draws));
        }
    }

    /// Complete selected server-actor appearance.
    public record Frame(
        Map<String, BedrockBoneAnimation.Transform> pose,
        BedrockBoneAnimation.Vector scale,
        List<Draw> draws
    ) {
    }

    /// One controller-selected actor surface combination.
    public record Draw(
        BedrockPlayerControllers.Surface surface,
        BedrockGeometryModel geometry,
        BufferedImage image,
        BedrockActorMaterialDefinitions.AlphaTest material
    ) {
    }
}
