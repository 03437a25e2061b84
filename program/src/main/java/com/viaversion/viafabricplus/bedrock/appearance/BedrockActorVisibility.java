/*
 * Turns an actor's render controller references into a snapshot of which bone patterns are
 * visible. read resolves each reference in the entity JSON against the supplied controller
 * definitions and compiles each controller's condition, optional geometry expression and
 * part_visibility rules into Molang programs. sample later evaluates them against a
 * caller-prepared BedrockMolang. Each controller that passes its condition and geometry check
 * contributes one list of part visibilities, in reference order.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class BedrockActorVisibility {
    private final List<Controller> controllers;
    private final Map<String, String> geometries;

    private BedrockActorVisibility(List<Controller> controllers, Map<String, String> geometries) {
        this.controllers = List.copyOf(controllers);
        this.geometries = Map.copyOf(geometries);
    }

    /**
     * Builds controllers in reference order. A reference with no matching definition is skipped
     * silently, while a malformed reference or an oversized rule set throws IOException.
     */
    static BedrockActorVisibility read(final JsonObject entity, final Map<String, JsonObject> definitions) throws IOException {
        final List<Controller> controllers = new ArrayList<>();
        final JsonElement references = entity.get("render_controllers");
        if (references != null) {
            for (final JsonElement reference : references.getAsJsonArray()) {
                final String name;
                final JsonElement condition;
                // A plain string such as "controller.render.a" names a controller with no
                // condition; anything else must be an object such as {"controller.render.a":
                // "query.b"}.
                if (reference.isJsonPrimitive() && reference.getAsJsonPrimitive().isString()) {
                    name = reference.getAsString();
                    condition = null;
                } else {
                    // Conditional references are single-entry objects: { "controller.name": "condition" }
                    if (reference.getAsJsonObject().size() != 1) {
                        throw new IOException("Invalid actor render controller reference");
                    }
                    final Map.Entry<String, JsonElement> entry = reference.getAsJsonObject().entrySet().iterator().next();
                    name = entry.getKey();
                    condition = entry.getValue();
                }
                final JsonObject definition = definitions.get(name);
                if (definition == null) {
                    continue;
                }
                final List<Rule> rules = new ArrayList<>();
                final JsonArray visibility = definition.getAsJsonArray("part_visibility");
                if (visibility != null) {
                    for (final JsonElement group : visibility) {
                        for (final Map.Entry<String, JsonElement> entry : group.getAsJsonObject().entrySet()) {
                            // The count is checked before adding, so a controller can hold 4096
                            // rules and the next entry throws; a pattern key longer than 512
                            // characters throws the same error.
                            if (entry.getKey().length() > 512 || rules.size() >= 4096) {
                                throw new IOException("Too many actor part visibility rules");
                            }
                            rules.add(new Rule(BedrockBonePattern.wildcard(entry.getKey()), expression(entry.getValue())));
                        }
                    }
                }
                controllers.add(new Controller(expression(condition), definition.has("geometry") ? expression(definition.get("geometry")) : null, List.copyOf(rules)));
                // The check runs after adding, so 256 controllers pass and the 257th throws.
                if (controllers.size() > 256) {
                    throw new IOException("Too many actor render controllers");
                }
            }
        }
        final Map<String, String> geometries = new LinkedHashMap<>();
        // Maps geometry slot names to geometry identifiers; sample reads the default slot from
        // this map.
        if (entity.has("geometry")) {
            entity.getAsJsonObject("geometry").entrySet().forEach(entry -> geometries.put(entry.getKey(), entry.getValue().getAsString()));
        }
        return new BedrockActorVisibility(controllers, geometries);
    }

    // Boolean literals are turned into 1/0 so they can be parsed as Molang numbers
    private static BedrockMolang.Program expression(final JsonElement value) throws IOException {
        return BedrockMolang.Program.parse(value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()
                ? new JsonPrimitive(value.getAsBoolean() ? 1 : 0) : value, 1);
    }

    BedrockActorAnimation.Visibility sample(final BedrockMolang molang) {
        // With no controllers the result is UNSPECIFIED, whereas controllers that are all filtered
        // out below still yield a specified but empty list.
        if (this.controllers.isEmpty()) {
            return BedrockActorAnimation.Visibility.UNSPECIFIED;
        }
        // The geometry map is bound before any controller is evaluated, so controller geometry
        // expressions can resolve against it.
        molang.binding("geometry", this.geometries);
        final String primary = this.geometries.get("default");
        final List<List<BedrockActorAnimation.PartVisibility>> selected = new ArrayList<>();
        for (final Controller controller : this.controllers) {
            // A controller is dropped when its condition evaluates to zero. It is also dropped
            // when the entity has a default geometry and the controller's geometry expression
            // yields a different identifier; without a default geometry, geometry never filters.
            if (molang.evaluate(controller.condition, 0F) == 0F || primary != null && controller.geometry != null
                && !primary.equals(molang.value(controller.geometry).getAsString())) {
                continue;
            }
            final List<BedrockActorAnimation.PartVisibility> parts = new ArrayList<>();
            for (final Rule rule : controller.rules) {
                // A part is visible exactly when its rule's expression is non-zero.
                parts.add(new BedrockActorAnimation.PartVisibility(rule.pattern, molang.evaluate(rule.expression, 0F) != 0F));
            }
            selected.add(List.copyOf(parts));
        }
        return new BedrockActorAnimation.Visibility(true, List.copyOf(selected));
    }

    private record Controller(BedrockMolang.Program condition, BedrockMolang.Program geometry, List<Rule> rules) {}

    private record Rule(BedrockBonePattern pattern, BedrockMolang.Program expression) {}
}
