/*
 * Resolves attachable bones to the actor bones that own them. The constructor compiles each bone's
 * binding string into a Molang program keyed by bone name. evaluate runs every program against one
 * animation frame and returns a map from bone name to owner bone name.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class BedrockAttachableBindings {
    private final Map<String, BedrockMolang.Program> programs = new HashMap<>();
    private final BedrockMolang molang = new BedrockMolang();

    public BedrockAttachableBindings(final JsonObject geometry) throws IOException {
        if (geometry.has("bones")) {
            for (final JsonElement value : geometry.getAsJsonArray("bones")) {
                final JsonObject bone = value.getAsJsonObject();
                if (bone.has("binding")) {
                    this.programs.put(bone.get("name").getAsString(), BedrockMolang.Program.parse(new JsonPrimitive(bone.get("binding").getAsString()), 0F));
                }
            }
        }
    }

    /**
     * Context, variables and queries are loaded into the shared interpreter first, so every
     * binding sees this frame. A binding that yields a blank string aborts the whole evaluation
     * with IOException.
     */
    public Map<String, String> evaluate(final BedrockActorAnimation.Frame frame) throws IOException {
        this.molang.context(frame.context());
        this.molang.variables(frame.variables());
        this.molang.queries(frame.queries(), 0F, 0F, 0F);
        final Map<String, String> result = new HashMap<>();
        for (final Map.Entry<String, BedrockMolang.Program> entry : this.programs.entrySet()) {
            final String bone = this.molang.value(entry.getValue()).getAsString();
            if (bone.isBlank()) {
                throw new IOException("Attachable binding did not resolve an owner bone");
            }
            result.put(entry.getKey(), bone);
        }
        return Map.copyOf(result);
    }

    /**
     * Supplies item_slot_to_bone_name, which maps slots to bone names by handedness; for example,
     * with mainHandRight false, "main_hand" gives "leftItem". A wrong argument count or an unknown
     * slot gives an empty string.
     */
    public static Map<String, Object> queries(final boolean mainHandRight) {
        return Map.of("item_slot_to_bone_name", (BedrockActorAnimation.Query) arguments -> {
            if (arguments.size() != 1) {
                return "";
            }
            return switch (String.valueOf(arguments.getFirst())) {
                case "main_hand" -> mainHandRight ? "rightItem" : "leftItem";
                case "off_hand" -> mainHandRight ? "leftItem" : "rightItem";
                case "head" -> "head";
                default -> "";
            };
        });
    }
}
