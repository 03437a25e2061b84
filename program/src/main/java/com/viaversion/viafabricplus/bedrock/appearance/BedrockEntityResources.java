/*
 * Builds a reduced resource pack set for each actor identifier, holding just what that native
 * actor needs, and caches the work asynchronously. get keys futures by identifier and ties the
 * whole cache to the identity of the last accepted pack storage. Each future waits for the
 * resolved dependencies and then runs merge. merge filters every layer down to that actor's files
 * and appends a synthesized layer with its manifest, entity definition and combined geometry.
 * clear drops this cache and the dependency cache together.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.draberia.viabedrock.api.resourcepack.NativeActorLibrary;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

public final class BedrockEntityResources {
    /**
     * The accepted storage the cached futures were built from, compared by reference.
     */
    private static ResourcePackStorage source;
    private static final Map<String, CompletableFuture<ResourcePackStorage>> ACTORS = new HashMap<>();

    private BedrockEntityResources() {
    }

    /**
     * Never blocks: it returns null while the future is pending, after it failed or when the actor
     * is unknown, and the storage once ready, so callers must ask again. A failed future stays
     * cached and keeps returning null until the accepted storage changes or clear runs.
     */
    public static synchronized ResourcePackStorage get(final ResourcePackStorage accepted, final String identifier) {
        if (accepted == null) {
            return null;
        }
        // A new accepted pack set invalidates all pending and cached actor resolutions
        if (source != accepted) {
            ACTORS.values().forEach(future -> future.cancel(false));
            ACTORS.clear();
            source = accepted;
        }
        final CompletableFuture<ResourcePackStorage> result = ACTORS.computeIfAbsent(identifier, key -> BedrockActorDependencies.get(accepted).thenApplyAsync(dependencies -> {
            try {
                return merge(dependencies, identifier);
            } catch (final IOException invalid) {
                // Wrapping lets the checked exception escape the lambda, so the future completes
                // exceptionally instead of with a value.
                throw new CompletionException(invalid);
            }
        }));
        if (result.isCompletedExceptionally()) {
            return null;
        }
        return result.getNow(null);
    }

    static ResourcePackStorage merge(final BedrockResourceLibrary builtin, final List<NativeActorLibrary.Layer> accepted, final String identifier) throws IOException {
        return merge(BedrockActorDependencies.merge(builtin, accepted), identifier);
    }

    /**
     * Returns null when the combined library has no entity with this identifier.
     */
    private static ResourcePackStorage merge(final BedrockActorDependencies.Resolved dependencies, final String identifier) throws IOException {
        final BedrockResourceLibrary library = dependencies.library();
        final JsonObject entity = library.entity(identifier);
        if (entity == null) {
            return null;
        }
        final JsonObject description = entity.getAsJsonObject("description");
        // Texture values are matched as path prefixes followed by a dot, so a texture
        // "textures/entity/a" keeps the layer file "textures/entity/a.png".
        final Set<String> textures = new HashSet<>();
        if (description.has("textures")) {
            description.getAsJsonObject("textures").entrySet().forEach(entry -> textures.add(entry.getValue().getAsString()));
        }
        final List<NativeActorLibrary.Layer> layers = dependencies.layers();
        final List<NativeActorLibrary.Layer> selected = new ArrayList<>();
        for (final NativeActorLibrary.Layer layer : layers) {
            final Map<String, byte[]> files = new LinkedHashMap<>();
            for (final Map.Entry<String, byte[]> entry : layer.resources().entrySet()) {
                final String path = entry.getKey();
                // Keep only the client entity definition of the requested actor
                if (path.startsWith("entity/") && path.endsWith(".json")) {
                    final JsonObject nativeEntity = JsonParser.parseString(new String(entry.getValue(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("minecraft:client_entity");
                    if (nativeEntity != null && identifier.equals(nativeEntity.getAsJsonObject("description").get("identifier").getAsString())) {
                        files.put(path, entry.getValue());
                    }
                }
                if (path.equals("manifest.json") || path.startsWith("materials/") || path.startsWith("animations/")
                    || path.startsWith("animation_controllers/") || path.startsWith("render_controllers/")
                    || textures.stream().anyMatch(texture -> path.startsWith(texture + "."))) {
                    files.put(path, entry.getValue());
                }
            }
            // Layers are kept one for one with their server flag, even when no file survives the
            // filter.
            selected.add(new NativeActorLibrary.Layer(layer.server(), files));
        }
        final JsonArray geometries = new JsonArray();
        if (description.has("geometry")) {
            for (final Map.Entry<String, JsonElement> entry : description.getAsJsonObject("geometry").entrySet()) {
                final String name = entry.getValue().getAsString();
                final JsonObject document = library.model(name);
                if (document == null) {
                    continue;
                }
                // Documents already in minecraft:geometry form contribute their entries unchanged;
                // others are converted by BedrockLegacyGeometry, which also receives
                // library::model.
                if (document.has("minecraft:geometry")) {
                    document.getAsJsonArray("minecraft:geometry").forEach(geometries::add);
                } else {
                    geometries.add(BedrockLegacyGeometry.read(document, name, library::model));
                }
            }
        }
        final JsonObject model = new JsonObject();
        model.addProperty("format_version", "1.12.0");
        model.add("minecraft:geometry", geometries);
        final JsonObject definition = new JsonObject();
        final JsonObject manifest = new JsonObject();
        definition.addProperty("format_version", "1.10.0");
        definition.add("minecraft:client_entity", entity);
        manifest.addProperty("format_version", 2);
        final JsonObject header = new JsonObject();
        header.addProperty("name", "Resolved native actor");
        // A name-based UUID gives the same manifest UUID for every resolution of the same
        // identifier.
        header.addProperty("uuid", UUID.nameUUIDFromBytes(identifier.getBytes(StandardCharsets.UTF_8)).toString());
        final JsonArray version = new JsonArray();
        version.add(1);
        version.add(0);
        version.add(0);
        header.add("version", version);
        manifest.add("header", header);
        // The synthesized layer is appended after all filtered layers, with its server flag set to
        // false.
        selected.add(new NativeActorLibrary.Layer(false, Map.of("manifest.json", bytes(manifest), "entity/resolved.json", bytes(definition), "models/entity/resolved.json", bytes(model))));
        return ResourcePackStorage.nativeActors(selected);
    }

    private static byte[] bytes(final JsonObject json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Besides resetting the source, this cancels pending futures and clears the dependency cache,
     * so the next get starts from scratch.
     */
    public static synchronized void clear() {
        source = null;
        ACTORS.values().forEach(result -> result.cancel(false));
        ACTORS.clear();
        BedrockActorDependencies.clear();
    }
}
