package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads an Aseprite sprite-sheet export (the .json beside a flip-book texture) into the frame
 * list a node carries.
 */
final class UiAsepriteMetadata {

    private UiAsepriteMetadata() {
    }

    /**
     * "frames" may be an array or an object keyed by frame name; both give frames in order, each
     * with its x, y, w, h and duration in milliseconds (100 when absent). The sheet size comes from
     * meta.size. A malformed frame throws IllegalArgumentException.
     */
    static JsonElement resolve(final JsonObject properties) {
        final JsonElement source = properties.get("frames");
        final List<JsonElement> frames = new ArrayList<>();
        if (source != null && source.isJsonArray()) source.getAsJsonArray().forEach(frames::add);
        else if (source != null && source.isJsonObject()) frames.addAll(source.getAsJsonObject().asMap().values());
        final JsonArray resolved = new JsonArray();
        for (final JsonElement entry : frames) {
            if (!entry.isJsonObject() || !entry.getAsJsonObject().has("frame") || !entry.getAsJsonObject().get("frame").isJsonObject()) {
                throw new IllegalArgumentException("Invalid UI aseprite frame");
            }
            final JsonObject bounds = entry.getAsJsonObject().getAsJsonObject("frame");
            final JsonObject frame = new JsonObject();
            for (final String axis : List.of("x", "y", "w", "h")) {
                if (!bounds.has(axis) || !bounds.get(axis).isJsonPrimitive() || !bounds.get(axis).getAsJsonPrimitive().isNumber() || bounds.get(axis).getAsInt() < 0) {
                    throw new IllegalArgumentException("Invalid UI aseprite frame");
                }
                frame.addProperty(axis, bounds.get(axis).getAsInt());
            }
            frame.addProperty("duration", entry.getAsJsonObject().has("duration") ? entry.getAsJsonObject().get("duration").getAsInt() : 100);
            resolved.add(frame);
        }
        final JsonObject result = new JsonObject();
        result.add("frames", resolved);
        final JsonElement meta = properties.get("meta");
        if (meta.isJsonObject() && meta.getAsJsonObject().has("size")) result.add("size", meta.getAsJsonObject().get("size").deepCopy());
        return result;
    }
}
