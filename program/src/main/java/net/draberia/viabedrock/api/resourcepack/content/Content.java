package net.draberia.viabedrock.api.resourcepack.content;

import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The files of a resource pack by their path inside the pack ("ui/chest_screen.json").
 */
public class Content {

    private final Map<String, byte[]> files;

    public Content(final Map<String, byte[]> files) {
        this.files = new LinkedHashMap<>(files);
    }

    public boolean contains(final String path) {
        return this.files.containsKey(path);
    }

    /**
     * Null when the pack has no such file.
     */
    public byte[] get(final String path) {
        return this.files.get(path);
    }

    /**
     * Parses the file as a JSON object; a missing or malformed file throws.
     */
    public JsonObject getJson(final String path) {
        final byte[] bytes = this.get(path);
        if (bytes == null) throw new IllegalArgumentException("Missing pack file " + path);
        return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * Every file below the folder, subfolders included, whose name ends with the suffix; "" takes
     * them all.
     */
    public List<String> getFilesDeep(final String folder, final String suffix) {
        final List<String> result = new ArrayList<>();
        for (final String path : this.files.keySet()) {
            if (path.startsWith(folder) && path.endsWith(suffix)) result.add(path);
        }
        return result;
    }
}
