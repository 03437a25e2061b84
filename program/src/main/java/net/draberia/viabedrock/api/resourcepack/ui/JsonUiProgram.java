/*
 * Builds a Bedrock-style JSON UI model from layered file maps and resolves named controls into
 * plain JSON scene trees. The constructors load layers from lowest to highest through loadFiles:
 * the bundled zip or native files first, then resource packs or accepted layers. Each definition
 * is stored under "namespace.name", and a higher layer replaces the top-level properties of a
 * lower one. Definitions from non-server layers are also kept in a separate native map. The
 * resolve methods create one Session per call, whose expand walks inheritance, variables,
 * bindings, collections, factories, textures and animations. Node, depth and size limits bound
 * each walk. export writes a self-contained program of the used definitions, translations, colors,
 * globals, texture metadata and fonts, and fromProgram rebuilds an instance from that same shape.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonNull;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.definition.TextDefinitions;
import net.draberia.viabedrock.api.util.TextUtil;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

public final class JsonUiProgram {

    /**
     * MAX_NODES is the shared cap for the definition count, the expanded nodes per Session, array
     * modification results, the export closure and collection lengths. MAX_PAYLOAD_BYTES caps the
     * UTF-8 size of a whole serialized program accepted by fromProgram.
     */
    public static final int MAX_NODES = 8192, MAX_PAYLOAD_BYTES = 1_048_576;
    /**
     * Per-file cap on JSON UI files, checked both when a pack's files are gathered and again
     * inside loadFiles.
     */
    private static final int MAX_FILE_BYTES = 1_048_576;
    /**
     * Paths the storage constructor reads from every pack, whatever ui/_ui_defs.json lists;
     * ui/_global_variables.json among them feeds globals rather than definitions.
     */
    private static final Set<String> HOST_FILES = Set.of("ui/server_form.json", "ui/chest_screen.json", "ui/redstone_screen.json", "ui/brewing_stand_screen.json", "ui/inventory_screen.json", "ui/npc_interact_screen.json", "ui/hud_screen.json", "ui/ui_common.json", "ui/_global_variables.json");
    /**
     * definitions is the merged view of all layers, keyed "namespace.name". nativeDefinitions
     * receives only layers loaded with server == false, so hudDecorationBranch can compare a
     * control with its form before server packs changed it.
     */
    private final Map<String, Definition> definitions = new LinkedHashMap<>(), nativeDefinitions = new LinkedHashMap<>();
    /**
     * Filled from ui/_global_variables.json, where later layers overwrite equal keys. Each Session
     * copies these before the binding globals, so binding globals win on conflicts.
     */
    private final Map<String, JsonElement> globals = new HashMap<>();
    /**
     * Filled by UiTextures.load. Entries ending in ".json" are read as texture metadata by export
     * and by the texture step in expand.
     */
    private final Map<String, byte[]> textureFiles = new LinkedHashMap<>();
    private final UiFonts fonts = new UiFonts();
    /**
     * Holds paths of server-layer JSON files that had a usable namespace and whose definitions all
     * loaded without an exception.
     */
    private final Set<String> customizedFiles = new HashSet<>();
    private final UnaryOperator<String> translator;
    /**
     * Maps a formatting code character to a color value and is passed to TextUtil when label text
     * is turned into components.
     */
    private final Map<Character, Integer> formattingColors;

    /**
     * Loads the bundled files as native, then each pack from bottom to top, so a higher pack
     * overrides a lower one. A pack flagged by isServerPack is kept out of the native definitions
     * and marks its files as customized. Only HOST_FILES and the paths listed in the pack's
     * ui/_ui_defs.json are read as UI, and each must be at most MAX_FILE_BYTES.
     */
    public JsonUiProgram(final ResourcePackStorage storage) {
        final TextDefinitions texts = storage.getTexts();
        this.translator = texts::translate;
        this.formattingColors = storage.getTextFormatting().colors();
        // Reading Builtins.FILES initializes the holder class, which reads and hashes the bundled
        // zip once on first use.
        final Map<String, byte[]> builtin = Builtins.FILES;
        this.loadFiles(builtin, false);
        UiTextures.load(builtin, this.textureFiles);
        this.fonts.load(builtin);
        for (final ResourcePack pack : storage.getPackStackBottomToTop()) {
            final Map<String, byte[]> files = new LinkedHashMap<>();
            for (final String path : loadedPaths(pack)) {
                final byte[] bytes = pack.content().get(path);
                if (bytes != null && bytes.length <= MAX_FILE_BYTES) {
                    files.put(path, bytes);
                }
            }
            this.loadFiles(files, storage.isServerPack(pack));
            final Map<String, byte[]> textures = new LinkedHashMap<>();
            for (final String path : pack.content().getFilesDeep("textures/", "")) {
                if (safePath(path)) {
                    final byte[] bytes = pack.content().get(path);
                    // Each texture may be at most 16 MiB, and at most 16,384 textures are taken
                    // from one pack; further paths are skipped.
                    if (bytes.length <= 16_777_216 && textures.size() < 16_384) {
                        textures.put(path, bytes);
                    }
                }
            }
            UiTextures.load(textures, this.textureFiles);
            final Map<String, byte[]> fontFiles = new LinkedHashMap<>();
            for (final String path : pack.content().getFilesDeep("font/", "")) {
                final byte[] bytes = pack.content().get(path);
                // Font files face the same 16 MiB per-file limit, with at most 256 taken per pack.
                if (safePath(path) && bytes != null && bytes.length <= 16_777_216 && fontFiles.size() < 256) {
                    fontFiles.put(path, bytes);
                }
            }
            this.fonts.load(fontFiles);
        }
    }

    /**
     * Every layer is loaded as a server layer, so nativeDefinitions stays empty and each
     * namespaced file counts as customized. Keys translate to themselves and no formatting colors
     * are set.
     */
    public JsonUiProgram(final List<Map<String, byte[]>> layers) {
        this(layers, UnaryOperator.identity(), Map.of());
    }

    /**
     * Starts from an empty instance, then loads nativeFiles as the native base and each accepted
     * layer above it as a server layer, in list order. The translator is the identity.
     */
    public JsonUiProgram(final Map<String, byte[]> nativeFiles, final List<Map<String, byte[]>> acceptedLayers) {
        this(List.of());
        this.loadFiles(nativeFiles, false);
        UiTextures.load(nativeFiles, this.textureFiles);
        this.fonts.load(nativeFiles);
        for (final Map<String, byte[]> files : acceptedLayers) {
            this.loadFiles(files, true);
            UiTextures.load(files, this.textureFiles);
            this.fonts.load(files);
        }
    }

    public JsonUiProgram(final List<Map<String, byte[]>> layers, final UnaryOperator<String> translator) {
        this(layers, translator, Map.of());
    }

    /**
     * Core constructor that every other constructor reaches. With an empty list, as fromProgram
     * passes, it loads nothing and leaves all maps empty.
     */
    private JsonUiProgram(final List<Map<String, byte[]>> layers, final UnaryOperator<String> translator, final Map<Character, Integer> formattingColors) {
        this.translator = translator;
        this.formattingColors = formattingColors;
        for (final Map<String, byte[]> files : layers) {
            this.loadFiles(files, true);
            UiTextures.load(files, this.textureFiles);
            this.fonts.load(files);
        }
    }

    /**
     * Returns a read-only view of the stored texture map; the byte arrays are those held by this
     * instance.
     */
    public Map<String, byte[]> textures() {
        return Collections.unmodifiableMap(this.textureFiles);
    }

    public Map<String, byte[]> fontResources() {
        return this.fonts.resources();
    }

    /**
     * Rebuilds an instance from the object that export produces. The whole object must serialize
     * to at most MAX_PAYLOAD_BYTES and must hold a "definitions" object. The rebuilt instance has
     * no native definitions and no customized files, so hudDecorationBranch compares every control
     * against an empty native control, and customizes is false for every file.
     */
    public static JsonUiProgram fromProgram(final JsonObject program) {
        if (program.toString().getBytes(StandardCharsets.UTF_8).length > MAX_PAYLOAD_BYTES || !program.has("definitions") || !program.get("definitions").isJsonObject())
            throw new IllegalArgumentException("Invalid UI program");
        // A key missing from the exported translations falls back to itself, so only keys whose
        // text differs from the key need to be stored.
        final JsonObject translations = program.has("translations") ? program.getAsJsonObject("translations") : new JsonObject();
        final Map<Character, Integer> colors = new HashMap<>();
        if (program.has("formatting_colors")) {
            program.getAsJsonObject("formatting_colors").entrySet().forEach(entry -> {
                // Formatting color keys must be exactly one character because they are stored as
                // Character. For example, "a" is accepted and "ab" is rejected.
                if (entry.getKey().length() != 1)
                    throw new IllegalArgumentException("Invalid UI formatting color");
                colors.put(entry.getKey().charAt(0), entry.getValue().getAsInt());
            });
        }
        final JsonUiProgram ui = new JsonUiProgram(List.of(), key -> translations.has(key) ? translations.get(key).getAsString() : key, Map.copyOf(colors));
        final JsonObject definitions = program.getAsJsonObject("definitions");
        if (definitions.size() > MAX_NODES) throw new IllegalArgumentException("Too many UI definitions");
        for (final Map.Entry<String, JsonElement> entry : definitions.entrySet()) {
            final JsonObject definition = entry.getValue().getAsJsonObject();
            // Each entry is copied as stored, without merging or namespace qualification. A
            // "parent" that is absent or not a string becomes "", which means no inheritance.
            ui.definitions.put(entry.getKey(), new Definition(definition.getAsJsonObject("value").deepCopy(), string(definition, "parent")));
        }
        if (program.has("globals")) {
            program.getAsJsonObject("globals").entrySet().forEach(entry -> ui.globals.put(entry.getKey(), entry.getValue().deepCopy()));
        }
        if (program.has("texture_metadata")) {
            program.getAsJsonObject("texture_metadata").entrySet().forEach(entry -> {
                if (!safePath(entry.getKey()))
                    throw new IllegalArgumentException("Invalid UI texture metadata");
                // Metadata is re-serialized to bytes so it sits in textureFiles in the same form
                // as a loaded ".json" texture file, where expand and export can find it.
                ui.textureFiles.put(entry.getKey(), entry.getValue().toString().getBytes(StandardCharsets.UTF_8));
            });
        }
        if (program.has("font_ids")) ui.fonts.importIds(program.getAsJsonObject("font_ids"));
        if (program.has("font_line_heights")) ui.fonts.importLineHeights(program.getAsJsonObject("font_line_heights"));
        return ui;
    }

    public boolean customizes(final String file) {
        return this.customizedFiles.contains(file);
    }

    String translate(final String key) {
        return this.translator.apply(key);
    }

    /**
     * Each call gets a fresh Session, so node counts, caches and the required and missing sets
     * start empty. The root is expanded with no overrides, no collection scope and no manual grid.
     */
    public Resolution resolve(final String reference, final UiBindings bindings) {
        final Session session = new Session(bindings);
        final JsonObject root = session.expand(reference, new JsonObject(), session.initial, null, null, 0);
        return new Resolution(root, Set.copyOf(session.requiredDefinitions), Set.copyOf(session.missingTemplates));
    }

    /**
     * Two passes: hudDecorationBranch first prunes hud.root_panel down to decorations it can
     * reproduce, then that pruned control is expanded as overrides on hud.root_panel. The root is
     * null when nothing is kept. The empty native overrides make the root compare against the
     * native hud.root_panel.
     */
    public Resolution resolveHudDecorations(final UiBindings bindings) {
        final Session session = new Session(bindings);
        final JsonObject selected = this.hudDecorationBranch("hud.root_panel", new JsonObject(), new JsonObject(), session.initial, session.requiredDefinitions, new int[]{0}, 0);
        final JsonObject root = selected == null ? null : session.expand("hud.root_panel", selected, session.initial, null, null, 0);
        return new Resolution(root, Set.copyOf(session.requiredDefinitions), Set.copyOf(session.missingTemplates));
    }

    /**
     * Recursively keeps the subtree of simple controls that differ from the native UI. A control
     * is dropped when it comes from a factory or collection, has a type other than panel,
     * stack_panel, image or label, binds a name not already among the known values, or is ignored.
     * A panel or stack_panel survives only through kept children. The count array is one counter
     * shared by the whole recursion.
     */
    private JsonObject hudDecorationBranch(final String reference, final JsonObject overrides, final JsonObject nativeOverrides, final Map<String, JsonElement> inherited, final Set<String> required, final int[] count, final int depth) {
        if (++count[0] > MAX_NODES || depth > 64)
            throw new IllegalArgumentException("HUD decoration exceeds limits");
        final String[] parts = substitute(reference, inherited).split("@", 2);
        final String declared = parts.length == 2 ? parts[1] : parts[0];
        // A bare base name is qualified with the namespace of the nearest enclosing template. For
        // example, "icon@bar" inside namespace "hud" looks up "hud.bar".
        final String base = parts.length == 2 && !declared.contains(".") ? UiExpression.text(inherited.get("$__namespace")) + "." + declared : declared;
        final JsonObject template = this.template(base, new HashSet<>(), required);
        // A declared base that does not exist drops the branch. A key without '@' may lack a
        // template, and the control is then built from its overrides alone.
        if (template == null && parts.length == 2) return null;
        final JsonObject control = template == null ? new JsonObject() : template;
        merge(control, overrides);
        applyModifications(control);
        if (control.has("factory") || "factory".equals(string(control, "type"))
            || control.has("collection_name") || control.has("collection_index")) return null;
        final String type = control.has("type") ? string(control, "type") : "panel";
        if (!Set.of("panel", "stack_panel", "image", "label").contains(type)) return null;
        final Map<String, JsonElement> values = new HashMap<>(inherited);
        if (template != null && base.contains(".")) values.put("$__namespace", new JsonPrimitive(base.substring(0, base.indexOf('.'))));
        declarations(control, values);
        if (!supportedHudBindings(control, values)) return null;
        if (UiExpression.truth(resolveValue(control.get("ignored"), values, 0))) return null;
        // nativeOverrides is null when the native parent had no child with this exact key.
        // original then stays null, and a childless label or image always counts as different.
        JsonObject original = nativeOverrides == null ? null : this.nativeTemplate(base, new HashSet<>());
        if (nativeOverrides != null) {
            if (original == null) original = new JsonObject();
            merge(original, nativeOverrides);
            applyModifications(original);
        }
        // Native children are indexed by their full declaration key, including any "@base" part,
        // so a child matches only when its key is spelled the same way in both trees.
        final Map<String, JsonObject> originalChildren = new HashMap<>();
        if (original != null && original.has("controls") && original.get("controls").isJsonArray())
            for (final JsonElement child : original.getAsJsonArray("controls"))
                child.getAsJsonObject().entrySet().forEach(entry ->
                    originalChildren.put(entry.getKey(), entry.getValue().getAsJsonObject()));
        final JsonElement rawChildren = resolveValue(control.get("controls"), values, 0);
        final JsonArray selected = new JsonArray();
        if (rawChildren.isJsonArray()) {
            for (final JsonElement child : rawChildren.getAsJsonArray()) {
                for (final Map.Entry<String, JsonElement> entry : child.getAsJsonObject().entrySet()) {
                    // Any RuntimeException from a child, including the node-limit exception, drops
                    // only that child. Once the shared counter passes MAX_NODES, every later child
                    // is dropped the same way.
                    try {
                        final JsonObject branch = this.hudDecorationBranch(entry.getKey(), entry.getValue().getAsJsonObject(), originalChildren.get(entry.getKey()), values, required, count, depth + 1);
                        if (branch != null) {
                            final JsonObject declaration = new JsonObject();
                            declaration.add(entry.getKey(), branch);
                            selected.add(declaration);
                        }
                    } catch (final RuntimeException ignored) {
                    }
                }
            }
        }
        // Childless labels and images are only kept when they differ from the native control
        if (selected.isEmpty() && (!(type.equals("label") || type.equals("image")) || control.equals(original)))
            return null;
        // The kept children replace the whole "controls" array, because merge swaps top-level
        // keys, so expand sees only the selected branches.
        control.add("controls", selected);
        return control;
    }

    /**
     * A control without a "bindings" array passes. Otherwise every binding needs a non-empty
     * binding_name that already exists among the declared or global values.
     */
    private static boolean supportedHudBindings(final JsonObject control, final Map<String, JsonElement> values) {
        final JsonArray bindings = control.getAsJsonArray("bindings");
        if (bindings == null) return true;
        for (final JsonElement entry : bindings) {
            final JsonObject binding = entry.getAsJsonObject();
            final String name = string(binding, "binding_name");
            if (name.isEmpty() || !values.containsKey(name)) return false;
        }
        return true;
    }

    /**
     * Same inheritance walk as template, but over nativeDefinitions. It returns null instead of
     * throwing when any ancestor is missing, and it records no required names. Each result is
     * freshly built, so merging into it in place affects no stored definition.
     */
    private JsonObject nativeTemplate(final String name, final Set<String> active) {
        final Definition definition = this.nativeDefinitions.get(name);
        if (definition == null) return null;
        if (!active.add(name) || active.size() > 64)
            throw new IllegalArgumentException("Recursive native HUD inheritance");
        try {
            final JsonObject result = definition.parent.isEmpty() ? new JsonObject() : this.nativeTemplate(definition.parent, active);
            if (result == null) return null;
            merge(result, definition.value);
            applyModifications(result);
            return result;
        } finally {
            active.remove(name);
        }
    }

    /**
     * Prunes the tree under reference down to the paths that lead to the control hosting the named
     * factory, then expands only those paths. The root is null when no such control exists.
     */
    public Resolution resolveFactory(final String reference, final String factory, final UiBindings bindings) {
        final Session session = new Session(bindings);
        final JsonObject selected = this.factoryBranch(reference, new JsonObject(), session.initial, factory, session.requiredDefinitions, new int[]{0}, 0);
        final JsonObject root = selected == null ? null : session.expand(reference, selected, session.initial, null, null, 0);
        return new Resolution(root, Set.copyOf(session.requiredDefinitions), Set.copyOf(session.missingTemplates));
    }

    /**
     * Stops at the first control whose "factory" object has the wanted name, or that is itself of
     * type "factory" with that name, and keeps that control whole. Other controls keep only the
     * children that lead to a match. Unlike hudDecorationBranch, a missing declared base does not
     * end the branch, and exceptions are not caught.
     */
    private JsonObject factoryBranch(final String reference, final JsonObject overrides, final Map<String, JsonElement> inherited, final String factory, final Set<String> required, final int[] count, final int depth) {
        if (++count[0] > MAX_NODES || depth > 64) throw new IllegalArgumentException("UI factory exceeds limits");
        final String[] parts = substitute(reference, inherited).split("@", 2);
        final String declared = parts.length == 2 ? parts[1] : parts[0];
        final String base = parts.length == 2 && !declared.contains(".") ? UiExpression.text(inherited.get("$__namespace")) + "." + declared : declared;
        final JsonObject template = this.template(base, new HashSet<>(), required);
        final JsonObject control = template == null ? new JsonObject() : template;
        merge(control, overrides);
        applyModifications(control);
        final Map<String, JsonElement> values = new HashMap<>(inherited);
        if (template != null && base.contains(".")) values.put("$__namespace", new JsonPrimitive(base.substring(0, base.indexOf('.'))));
        declarations(control, values);
        final JsonObject host = control.getAsJsonObject("factory");
        if (host != null && factory.equals(string(host, "name"))) return control;
        if (factory.equals(string(control, "name")) && "factory".equals(string(control, "type"))) return control;
        final JsonElement raw = resolveValue(control.get("controls"), values, 0);
        final JsonArray selected = new JsonArray();
        if (raw.isJsonArray()) for (final JsonElement child : raw.getAsJsonArray())
            for (final Map.Entry<String, JsonElement> entry : child.getAsJsonObject().entrySet()) {
                final JsonObject branch = this.factoryBranch(entry.getKey(), entry.getValue().getAsJsonObject(), values, factory, required, count, depth + 1);
                if (branch != null) {
                    final JsonObject declaration = new JsonObject();
                    declaration.add(entry.getKey(), branch);
                    selected.add(declaration);
                }
            }
        if (selected.isEmpty()) return null;
        control.add("controls", selected);
        return control;
    }

    /**
     * The host screen is built only to read its variable declarations. The content control is the
     * resolved "$screen_content", or fallback when that resolves to empty text. The host's
     * declarations are passed on as inherited values for the content.
     */
    public Resolution resolveScreen(final String host, final String fallback, final UiBindings bindings) {
        final Session session = new Session(bindings);
        final JsonObject screen = this.template(host, new HashSet<>(), session.requiredDefinitions);
        final Map<String, JsonElement> values = new HashMap<>(session.initial);
        if (screen != null) declarations(screen, values);
        final String selected = UiExpression.text(resolveValue(new JsonPrimitive("$screen_content"), values, 0));
        final JsonObject root = session.expand(selected.isEmpty() ? fallback : selected, new JsonObject(), values, null, null, 0);
        return new Resolution(root, Set.copyOf(session.requiredDefinitions), Set.copyOf(session.missingTemplates));
    }

    /**
     * Collects the transitive closure of the used names through parents and references. The result
     * is ordered by discovery: the used names first, then what they reach. Names without a
     * definition are skipped when writing. The result has exactly the keys that fromProgram reads.
     */
    public JsonObject export(final Set<String> used, final JsonElement controller) {
        final Set<String> closure = new LinkedHashSet<>(used);
        final List<String> pending = new ArrayList<>(used);
        // An index loop is used because pending grows while it is walked. An iterator over the
        // list would fail on the concurrent additions.
        for (int index = 0; index < pending.size(); index++) {
            final String name = pending.get(index);
            final Definition definition = this.definitions.get(name);
            if (definition != null) {
                final Set<String> referenced = new LinkedHashSet<>();
                referenced.add(definition.parent);
                // Keys loaded from files have the form "namespace.name", so the text before the
                // first dot is the namespace that bare references resolve against. A key that
                // fromProgram took without a dot has no namespace.
                this.references(definition.value, name.indexOf('.') < 0 ? "" : name.substring(0, name.indexOf('.')), referenced);
                // A parent of "" and references to unknown names are filtered out here.
                // closure.add keeps each name queued once even with cyclic references.
                for (final String reference : referenced) if (this.definitions.containsKey(reference) && closure.add(reference)) pending.add(reference);
                if (closure.size() > MAX_NODES) throw new IllegalArgumentException("UI definition closure exceeds limits");
            }
        }
        final JsonObject result = new JsonObject();
        final JsonObject definitions = new JsonObject();
        for (final String name : closure) {
            final Definition definition = this.definitions.get(name);
            if (definition != null) {
                final JsonObject value = new JsonObject();
                value.add("value", definition.value.deepCopy());
                value.addProperty("parent", definition.parent);
                definitions.add(name, value);
            }
        }
        result.add("definitions", definitions);
        final JsonObject translations = new JsonObject();
        // Translations come from every string value in the exported definitions and in the
        // controller element, so a rebuilt program can translate them without the original
        // translator.
        this.translations(definitions, translations);
        this.translations(controller, translations);
        // These three keys are always exported, whether or not any exported string uses them.
        translations.addProperty("gui.submit", this.translator.apply("gui.submit"));
        translations.addProperty("gui.close", this.translator.apply("gui.close"));
        translations.addProperty("options.sliderLabelFormat", this.translator.apply("options.sliderLabelFormat"));
        result.add("translations", translations);
        final JsonObject colors = new JsonObject();
        this.formattingColors.forEach((key, value) -> colors.addProperty(key.toString(), value));
        result.add("formatting_colors", colors);
        final JsonObject globals = new JsonObject();
        this.globals.forEach((key, value) -> globals.add(key, value.deepCopy()));
        result.add("globals", globals);
        final JsonObject metadata = new JsonObject();
        this.textureFiles.forEach((key, value) -> {
            // Only ".json" metadata is exported; texture image bytes are not part of the program.
            // Metadata that does not parse makes export throw.
            if (key.endsWith(".json")) metadata.add(key, JsonParser.parseString(new String(value, StandardCharsets.UTF_8)));
        });
        result.add("texture_metadata", metadata);
        final JsonObject fonts = new JsonObject();
        this.fonts.ids().forEach(fonts::addProperty);
        result.add("font_ids", fonts);
        final JsonObject lineHeights = new JsonObject();
        this.fonts.lineHeights().forEach(lineHeights::addProperty);
        result.add("font_line_heights", lineHeights);
        return result;
    }

    /**
     * Walks values but not object keys. Strings starting with '$', '#', '@' or '(' are variables,
     * binding names, references or expressions and are skipped. A key is stored only when its
     * translation differs. For example, with an identity translator nothing is stored.
     */
    private void translations(final JsonElement value, final JsonObject translated) {
        if (value.isJsonObject()) value.getAsJsonObject().entrySet().forEach(entry -> this.translations(entry.getValue(), translated));
        else if (value.isJsonArray()) value.getAsJsonArray().forEach(entry -> this.translations(entry, translated));
        else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            final String key = value.getAsString();
            if (!key.isEmpty() && "$#@(".indexOf(key.charAt(0)) < 0) {
                final String text = this.translator.apply(key);
                if (!text.equals(key)) translated.addProperty(key, text);
            }
        }
    }

    private void references(final JsonElement value, final String namespace, final Set<String> result) {
        if (value.isJsonObject()) value.getAsJsonObject().entrySet().forEach(entry -> {
            final String[] key = entry.getKey().split("@", 2);
            if (key.length == 2) result.add(key[1].contains(".") ? key[1] : namespace + "." + key[1]);
            this.references(entry.getValue(), namespace, result);
        });
        else if (value.isJsonArray()) value.getAsJsonArray().forEach(entry -> this.references(entry, namespace, result));
        else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            final String reference = value.getAsString();
            final String name = reference.substring(reference.lastIndexOf('@') + 1);
            if (this.definitions.containsKey(name)) result.add(name);
            if (!name.contains(".") && this.definitions.containsKey(namespace + "." + name)) result.add(namespace + "." + name);
        }
    }

    /**
     * Files whose path is unsafe, that exceed MAX_FILE_BYTES, or that are not ".json" are skipped,
     * as are files that do not parse to an object. Any RuntimeException, including the
     * definition-count limit below, ends only the current file. Definitions it already stored
     * remain.
     */
    private void loadFiles(final Map<String, byte[]> files, final boolean server) {
        for (final Map.Entry<String, byte[]> file : files.entrySet()) {
            if (!safePath(file.getKey()) || file.getValue().length > MAX_FILE_BYTES || !file.getKey().endsWith(".json")) continue;
            try {
                final JsonElement parsed = JsonParser.parseString(new String(file.getValue(), StandardCharsets.UTF_8));
                if (!parsed.isJsonObject()) continue;
                final JsonObject document = parsed.getAsJsonObject();
                // Global variable files are not namespaced, and each of their top-level keys
                // directly overwrites the same global.
                if (file.getKey().equals("ui/_global_variables.json")) {
                    document.entrySet().forEach(entry -> this.globals.put(entry.getKey(), entry.getValue()));
                    continue;
                }
                final String namespace = string(document, "namespace");
                // Files without a string namespace of 1 to 128 characters define nothing and are
                // not marked customized.
                if (namespace.isEmpty() || namespace.length() > 128) continue;
                for (final Map.Entry<String, JsonElement> entry : document.entrySet()) {
                    if (!entry.getValue().isJsonObject()) continue;
                    final String[] name = entry.getKey().split("@", 2);
                    final String identity = namespace + "." + name[0];
                    final Definition lower = this.definitions.get(identity);
                    if (lower == null && this.definitions.size() >= MAX_NODES) throw new IllegalArgumentException("Too many UI definitions");
                    // The layer merges over a copy of the lower definition, so the lower
                    // Definition object is never altered. Top-level properties from this layer
                    // replace the lower ones whole.
                    final JsonObject value = lower == null ? new JsonObject() : lower.value.deepCopy();
                    merge(value, entry.getValue().getAsJsonObject());
                    final String parent = name.length == 2 ? name[1].contains(".") ? name[1] : namespace + "." + name[1] : lower == null ? "" : lower.parent;
                    this.definitions.put(identity, new Definition(value, parent));
                    // Server layers skip this branch, so the native map holds only what non-server
                    // layers defined for each identity.
                    if (!server) {
                        final Definition nativeLower = this.nativeDefinitions.get(identity);
                        final JsonObject nativeValue = nativeLower == null ? new JsonObject() : nativeLower.value.deepCopy();
                        merge(nativeValue, entry.getValue().getAsJsonObject());
                        final String nativeParent = name.length == 2 ? parent : nativeLower == null ? "" : nativeLower.parent;
                        this.nativeDefinitions.put(identity, new Definition(nativeValue, nativeParent));
                    }
                }
                // Reached only when every entry of a server file loaded; an exception jumps past
                // this line, so that file is not marked customized.
                if (server) this.customizedFiles.add(file.getKey());
            } catch (final RuntimeException ignored) {
            }
        }
    }

    /**
     * Builds a fresh, fully inherited control from the root ancestor down, merging each level over
     * a copy of its parent and applying modifications at every level. Every visited name goes into
     * required, when given. A missing parent throws MissingControlException with the parent's
     * name. Revisiting a name, or a chain deeper than 64, throws.
     */
    private JsonObject template(final String name, final Set<String> active, final Set<String> required) {
        final Definition definition = this.definitions.get(name);
        if (definition == null) return null;
        if (required != null) required.add(name);
        if (!active.add(name) || active.size() > 64) throw new IllegalArgumentException("Recursive UI inheritance");
        try {
            final JsonObject result;
            if (definition.parent.isEmpty()) result = new JsonObject();
            else {
                final JsonObject parent = this.template(definition.parent, active, required);
                if (parent == null) throw new MissingControlException(definition.parent);
                result = parent.deepCopy();
            }
            merge(result, definition.value);
            // Modifications run at each level so a child's "modifications" act on the array its
            // parent produced. The key is then removed, so the next level does not apply them
            // again.
            applyModifications(result);
            return result;
        } finally {
            active.remove(name);
        }
    }

    /**
     * Shallow merge: each top-level key of source replaces the target's value whole, and nested
     * objects are not combined. Values are deep-copied, so the target never shares elements with a
     * stored definition.
     */
    private static void merge(final JsonObject target, final JsonObject source) {
        for (final Map.Entry<String, JsonElement> entry : source.entrySet()) target.add(entry.getKey(), entry.getValue().deepCopy());
    }

    /**
     * Only "insert_front" and "insert_back" are accepted; any other operation throws. A non-array
     * value is inserted as one element. For example, controls [a, b] with insert_front [x] becomes
     * [x, a, b], and insert_back y then gives [x, a, b, y].
     */
    private static void applyModifications(final JsonObject control) {
        final JsonArray modifications = control.getAsJsonArray("modifications");
        if (modifications == null) return;
        for (final JsonElement entry : modifications) {
            final JsonObject modification = entry.getAsJsonObject();
            final String name = string(modification, "array_name"), operation = string(modification, "operation");
            if (!operation.equals("insert_back") && !operation.equals("insert_front"))
                throw new IllegalArgumentException("Unsupported UI array modification: " + operation);
            final JsonArray inherited = control.has(name) ? control.getAsJsonArray(name) : new JsonArray();
            final JsonElement value = modification.get("value");
            final List<JsonElement> inserted = value.isJsonArray() ? value.getAsJsonArray().asList() : List.of(value);
            if (inherited.size() + inserted.size() > MAX_NODES)
                throw new IllegalArgumentException("UI array modification exceeds limits");
            final JsonArray result = new JsonArray();
            if (operation.equals("insert_front")) inserted.forEach(item -> result.add(item.deepCopy()));
            inherited.forEach(item -> result.add(item.deepCopy()));
            if (operation.equals("insert_back")) inserted.forEach(item -> result.add(item.deepCopy()));
            control.add(name, result);
        }
        control.remove("modifications");
    }

    /**
     * Copies the control's "$" properties into values. Then each variable set in "variables", an
     * object or an array of objects, is applied in order when its "requires" resolves true. A
     * later set overwrites an earlier one, and a "requires" test sees the sets applied before it.
     */
    private static void declarations(final JsonObject control, final Map<String, JsonElement> values) {
        for (final Map.Entry<String, JsonElement> entry : control.entrySet()) if (entry.getKey().startsWith("$")) {
            final String key = entry.getKey();
            // An entry that maps a variable to its own name, such as "$x": "$x", is skipped. It
            // would otherwise replace the inherited value with a reference to itself.
            if (entry.getValue().isJsonPrimitive() && key.equals(entry.getValue().getAsString())) continue;
            values.put(key, entry.getValue());
        }
        if (control.has("variables")) {
            final JsonElement variableSets = control.get("variables");
            final List<JsonElement> sets = variableSets.isJsonArray() ? variableSets.getAsJsonArray().asList() : List.of(variableSets);
            for (final JsonElement set : sets) {
                final JsonObject variables = set.getAsJsonObject();
                if (variables.has("requires") && !UiExpression.truth(resolveValue(variables.get("requires"), values, 0))) continue;
                variables.entrySet().stream().filter(entry -> entry.getKey().startsWith("$")).forEach(entry -> values.put(entry.getKey(), entry.getValue()));
            }
        }
    }

    /**
     * Resolves a value against variables. Null becomes JsonNull and arrays resolve element by
     * element, while objects are deep-copied without resolving their contents. A "$" or "#" name
     * looks up its exact key, then the key with "|default"; an unknown name gives JsonNull. For
     * example, with {"$a": "$b", "$b|default": 5}, "$a" resolves to 5. A string starting with "("
     * is evaluated as an expression whose lookups go back through this method.
     */
    static JsonElement resolveValue(final JsonElement value, final Map<String, JsonElement> values, final int depth) {
        if (depth > 32) throw new IllegalArgumentException("Recursive UI variable");
        if (value == null || value.isJsonNull()) return JsonNull.INSTANCE;
        if (value.isJsonArray()) {
            final JsonArray result = new JsonArray();
            for (final JsonElement entry : value.getAsJsonArray()) result.add(resolveValue(entry, values, depth + 1));
            return result;
        }
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            final String text = value.getAsString();
            if (text.startsWith("$") || text.startsWith("#")) {
                final JsonElement source = values.containsKey(text) ? values.get(text) : values.get(text + "|default");
                if (source == null) return JsonNull.INSTANCE;
                // A "#" value is returned as stored, without further resolution or copying. A "$"
                // variable whose stored element is this same element instance would loop, so it
                // throws.
                if (text.startsWith("#") || source == value) {
                    if (!text.startsWith("#") && source == value) throw new IllegalArgumentException("Recursive UI variable " + text);
                    return source;
                }
                return resolveValue(source, values, depth + 1);
            }
            if (text.startsWith("(")) return UiExpression.evaluate(text, key -> resolveValue(new JsonPrimitive(key), values, depth + 1));
        }
        return value.deepCopy();
    }

    /**
     * Follows "$" indirections up to 32 steps until the name no longer starts with '$'. For
     * example, binding_name "$title_binding" with $title_binding = "#title" yields "#title".
     */
    static String bindingName(final JsonObject binding, final String key, final Map<String, JsonElement> values) {
        String name = string(binding, key);
        int depth = 0;
        while (name.startsWith("$")) {
            if (depth++ >= 32) throw new IllegalArgumentException("Recursive UI binding name");
            final JsonElement value = values.containsKey(name) ? values.get(name) : values.get(name + "|default");
            name = UiExpression.text(value);
        }
        return name;
    }

    private static String substitute(final String reference, final Map<String, JsonElement> values) {
        String result = reference;
        int search = 0;
        for (int count = 0; count < 32; count++) {
            final int start = result.indexOf('$', search);
            if (start < 0) break;
            int end = start + 1;
            while (end < result.length() && (Character.isLetterOrDigit(result.charAt(end)) || result.charAt(end) == '_')) end++;
            final String replacement = UiExpression.text(resolveValue(new JsonPrimitive(result.substring(start, end)), values, 0));
            if (replacement.isEmpty()) {
                // An empty replacement is allowed only for a token in the name part that ends
                // before the first '@'. A token after the '@', or any token in a key without '@',
                // makes this throw.
                if (result.indexOf('@') < end) throw new IllegalArgumentException("Missing UI control variable " + result.substring(start, end));
                search = end;
                continue;
            }
            result = result.substring(0, start) + replacement + result.substring(end);
            search = start;
        }
        // A key written as "@base" has no name of its own, so the leading '@' is removed.
        return result.startsWith("@") ? result.substring(1) : result;
    }

    /**
     * The value has a fixed prefix followed by the content hash of the bundled files, so it
     * changes whenever a bundled file's name or bytes change.
     */
    public static String builtinIdentity() {
        return "6:" + Builtins.IDENTITY;
    }

    // Texture ids are derived from the SHA-256 of the path without its image extension
    public static String textureId(final String path) {
        // Stripping the extension first means "textures/ui/button.png" and "textures/ui/button"
        // map to the same id.
        if (!safePath(path)) throw new IllegalArgumentException("Invalid UI texture");
        try {
            return "viabedrock:textures/server_ui/" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(textureBasename(path).getBytes(StandardCharsets.UTF_8))) + ".png";
        } catch (final NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static String textureBasename(final String path) {
        // Only a trailing ".png", ".jpg" or ".tga" is removed, so "a.jpeg" stays as it is. The
        // same base name also locates a texture's sibling ".json" metadata.
        return path.replaceAll("\\.(png|jpg|tga)$", "");
    }

    /**
     * Returns HOST_FILES followed by the safe "ui/" paths listed in the pack's ui/_ui_defs.json,
     * without duplicates and in first-seen order. A list longer than 512 entries, or a defs file
     * that fails to parse, adds nothing.
     */
    private static List<String> loadedPaths(final ResourcePack pack) {
        final Set<String> result = new LinkedHashSet<>(HOST_FILES);
        if (pack.content().contains("ui/_ui_defs.json") && pack.content().get("ui/_ui_defs.json").length <= MAX_FILE_BYTES) {
            try {
                final JsonArray paths = pack.content().getJson("ui/_ui_defs.json").getAsJsonArray("ui_defs");
                if (paths != null && paths.size() <= 512) for (final JsonElement path : paths) {
                    if (path.isJsonPrimitive() && safePath(path.getAsString()) && path.getAsString().startsWith("ui/")) result.add(path.getAsString());
                }
            } catch (final RuntimeException ignored) {
            }
        }
        return List.copyOf(result);
    }

    /**
     * Reads the bundled zip from the classpath. A missing resource gives an empty map. Entries
     * beyond 4,096 are skipped. An entry over 16 MiB, a total over 64 MiB, or an I/O error also
     * gives an empty map rather than a partial one.
     */
    private static Map<String, byte[]> builtinFiles() {
        final Map<String, byte[]> files = new LinkedHashMap<>();
        try (final InputStream source = JsonUiProgram.class.getResourceAsStream("/assets/viabedrock/builtin_ui.zip")) {
            if (source == null) return files;
            try (final ZipInputStream zip = new ZipInputStream(source)) {
                int total = 0;
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    if (!entry.isDirectory() && safePath(entry.getName()) && files.size() < 4_096) {
                        // Reading at most one byte past the 16 MiB limit is enough to detect an
                        // oversized entry without reading all of it.
                        final byte[] bytes = zip.readNBytes(16_777_217);
                        total += bytes.length;
                        if (bytes.length > 16_777_216 || total > 67_108_864)
                            throw new IOException("Bundled UI exceeds limits");
                        files.put(entry.getName(), bytes);
                    }
                }
            }
            return files;
        } catch (final IOException malformed) {
            files.clear();
            return files;
        }
    }

    /**
     * The path must be 1 to 256 characters from letters, digits, '_', '.', '/' and '-', contain no
     * "..", and not start with '/'. For example, "ui/hud_screen.json" passes, while "../x" and "a
     * b.png" fail.
     */
    static boolean safePath(final String path) {
        return path.matches("[A-Za-z0-9_./-]{1,256}") && !path.contains("..") && !path.startsWith("/");
    }

    /**
     * Returns "" for a missing, null or non-string member, so callers treat "" as absent
     * throughout.
     */
    static String string(final JsonObject object, final String key) {
        final JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() ? value.getAsString() : "";
    }

    /**
     * root is null when the resolved control is ignored or nothing was selected.
     * requiredDefinitions holds every template name visited during the walk. missingTemplates
     * holds the names whose lookup failed and whose branch was dropped.
     */
    public record Resolution(JsonObject root, Set<String> requiredDefinitions, Set<String> missingTemplates) {
    }

    /**
     * value holds the definition's own properties merged across layers. parent is a qualified
     * identity, or "" for none.
     */
    private record Definition(JsonObject value, String parent) {
    }

    private static final class Builtins {
        private static final Map<String, byte[]> FILES = Collections.unmodifiableMap(JsonUiProgram.builtinFiles());
        /**
         * Static fields initialize in textual order, so FILES is already loaded when identity()
         * reads it.
         */
        private static final String IDENTITY = identity();

        private static String identity() {
            try {
                final MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // Entries are hashed in name order so the zip's entry order does not matter. Each
                // entry feeds its name, a zero byte and its length as four big-endian bytes, then
                // the data, which keeps the boundaries between entries unambiguous.
                FILES.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
                    digest.update(entry.getKey().getBytes(StandardCharsets.UTF_8));
                    digest.update((byte) 0);
                    digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(entry.getValue().length).array());
                    digest.update(entry.getValue());
                });
                return HexFormat.of().formatHex(digest.digest());
            } catch (final NoSuchAlgorithmException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
    }

    /**
     * A separate subtype lets expandChild and the "anims" loop catch only a missing-template
     * failure, with the missing name as its message, while every other IllegalArgumentException
     * still propagates.
     */
    private static final class MissingControlException extends IllegalArgumentException {
        private MissingControlException(final String control) {
            super(control);
        }
    }

    /**
     * Holds the state of one resolution walk: the node counter, the required and missing sets, the
     * collection cache and the per-control value snapshots.
     */
    private final class Session {
        private final UiBindings bindings;
        private final Set<String> requiredDefinitions = new LinkedHashSet<>();
        private final Set<String> missingTemplates = new LinkedHashSet<>();
        private final Map<String, JsonElement> initial;
        /**
         * Maps a control's bare name to a copy of its values after binding. Bindings with
         * source_control_name read from it, so only controls expanded earlier in the walk can
         * serve as sources, and a later control with the same name replaces the entry.
         */
        private final Map<String, Map<String, JsonElement>> controls = new HashMap<>();
        /**
         * Caches each collection by name and parent scope, so repeated lookups during one walk ask
         * the bindings only once.
         */
        private final Map<CollectionKey, UiBindings.Collection> collections = new HashMap<>();
        private int nodes;

        private Session(final UiBindings bindings) {
            this.bindings = bindings;
            this.initial = new HashMap<>(globals);
            this.initial.putAll(bindings.globals());
        }

        private UiBindings.Collection collection(final String name, final UiBindings.Scope parent) {
            return this.collections.computeIfAbsent(new CollectionKey(name, parent), key -> this.bindings.collection(key.name, key.parent));
        }

        /**
         * Returns null when the index is outside the collection. An empty name means the default
         * collection.
         */
        private UiBindings.Scope scope(final String collection, final int index, final UiBindings.Scope parent) {
            final String name = collection.isEmpty() ? this.bindings.defaultCollection() : collection;
            return index >= 0 && index < this.collection(name, parent).entries().size() ? new UiBindings.Scope(name, index, parent) : null;
        }

        /**
         * Picks the values a binding reads. Without a collection name it uses the current scope's
         * bindings. Otherwise, unless details were asked for, it uses the nearest enclosing scope
         * of that collection. Failing that, it uses the binding globals overlaid with the
         * collection's details.
         */
        private Map<String, JsonElement> engine(final UiBindings.Scope scope, final String collection, final boolean details) {
            if (collection.isEmpty()) return this.bindings.bindings(scope);
            for (UiBindings.Scope candidate = scope; !details && candidate != null; candidate = candidate.parent()) if (candidate.collection().equals(collection)) return this.bindings.bindings(candidate);
            final UiBindings.Collection entries = this.collection(collection, scope);
            final Map<String, JsonElement> values = new HashMap<>(this.bindings.globals());
            values.putAll(entries.details());
            return values;
        }

        /**
         * Expands one control and, through children, factory and collection, its whole subtree
         * into a node. The steps run in this order: resolve the template and overrides, apply
         * declarations, choose the collection scope, add scope variables, compute the "#" states,
         * run the bindings, copy and resolve properties, handle the texture and animations,
         * localize text, then expand children unless the node is hidden.
         */
        private JsonObject expand(final String reference, final JsonObject overrides, final Map<String, JsonElement> inherited, final UiBindings.Scope scope, final ManualGrid parentGrid, final int depth) {
            if (++this.nodes > MAX_NODES || depth > 64) throw new IllegalArgumentException("UI scene exceeds limits");
            final String resolvedName = JsonUiProgram.substitute(reference, inherited);
            final String[] parts = resolvedName.split("@", 2);
            final String name = parts[0];
            final String declaredBase = parts.length == 2 ? parts[1] : name;
            final String baseName = parts.length == 2 && !declaredBase.contains(".")
                ? UiExpression.text(inherited.get("$__namespace")) + "." + declaredBase : declaredBase;
            final JsonObject base = JsonUiProgram.this.template(baseName, new HashSet<>(), this.requiredDefinitions);
            // A declared base that is missing throws here. expandChild turns this into a
            // missingTemplates entry and drops only that child.
            if (base == null && parts.length == 2) throw new MissingControlException(baseName);
            final JsonObject control = base == null ? new JsonObject() : base;
            JsonUiProgram.merge(control, overrides);
            applyModifications(control);
            final Map<String, JsonElement> values = new HashMap<>(inherited);
            if (base != null && baseName.contains(".")) values.put("$__namespace", new JsonPrimitive(baseName.substring(0, baseName.indexOf('.'))));
            // "#visible" and "#enabled" are reset to true before declarations, so this control
            // does not inherit its parent's values. The parent's effective visibility arrives
            // instead through "$__effective_visible".
            values.put("#visible", new JsonPrimitive(true));
            final boolean parentVisible = !inherited.containsKey("$__effective_visible")
                || UiExpression.truth(inherited.get("$__effective_visible"));
            values.put("#enabled", new JsonPrimitive(true));
            declarations(control, values);
            final JsonElement collectionIndex = JsonUiProgram.resolveValue(control.get("collection_index"), values, 0);
            final UiBindings.Scope selectedScope;
            // Inside a manual grid, the cell is found by its grid position: index = columns * row
            // + column. For example, 3 columns and grid_position [1, 2] give index 7. An ignored
            // cell returns before its position is checked. An index outside the collection throws.
            if (parentGrid != null) {
                if (UiExpression.truth(JsonUiProgram.resolveValue(control.get("ignored"), values, 0))) return null;
                final int[] position = integerPair(JsonUiProgram.resolveValue(control.get("grid_position"), values, 0), "grid position");
                final int index;
                try {
                    index = Math.addExact(Math.multiplyExact(parentGrid.columns, position[1]), position[0]);
                } catch (final ArithmeticException overflow) {
                    throw new IllegalArgumentException("UI grid index exceeds its range", overflow);
                }
                // When the current scope already belongs to the grid's collection, the new scope
                // becomes its sibling under the same parent rather than a child of it.
                final UiBindings.Scope parent = scope != null && parentGrid.collection.equals(scope.collection()) ? scope.parent() : scope;
                selectedScope = this.scope(parentGrid.collection, index, parent);
                if (selectedScope == null) throw new IllegalArgumentException("Manual UI grid index is outside its collection");
            } else if (control.has("collection_index")) {
                // The collection index must be a whole number: 2.0 is accepted, 2.5 or a string
                // throws. An index outside the collection leaves selectedScope null.
                if (!collectionIndex.isJsonPrimitive() || !collectionIndex.getAsJsonPrimitive().isNumber()
                    || collectionIndex.getAsDouble() != collectionIndex.getAsInt()) throw new IllegalArgumentException("Invalid UI collection index");
                final String collection = control.has("collection_name")
                    ? UiExpression.text(JsonUiProgram.resolveValue(control.get("collection_name"), values, 0))
                    : scope == null ? this.bindings.defaultCollection() : scope.collection();
                final UiBindings.Scope parent = scope != null && collection.equals(scope.collection()) ? scope.parent() : scope;
                selectedScope = this.scope(collection, collectionIndex.getAsInt(), parent);
            } else selectedScope = scope;
            // Scope variables are added after the control's declarations, so the collection
            // entry's values override declared defaults of the same name.
            values.putAll(this.bindings.variables(selectedScope));
            values.put("#visible", control.has("visible") ? JsonUiProgram.resolveValue(control.get("visible"), values, 0) : new JsonPrimitive(true));
            values.put("#enabled", control.has("enabled") ? JsonUiProgram.resolveValue(control.get("enabled"), values, 0) : new JsonPrimitive(true));
            values.put("#alpha", control.has("alpha") ? JsonUiProgram.resolveValue(control.get("alpha"), values, 0) : new JsonPrimitive(1));
            values.put("#propagateAlpha", control.has("propagate_alpha")
                ? JsonUiProgram.resolveValue(control.get("propagate_alpha"), values, 0) : new JsonPrimitive(false));
            // Bindings run before the snapshot and the ignored check, so the snapshot holds bound
            // values even for a control that is then dropped.
            this.bind(control, values, selectedScope);
            this.controls.put(name, new HashMap<>(values));
            if (UiExpression.truth(JsonUiProgram.resolveValue(control.get("ignored"), values, 0))) return null;
            final boolean visible = parentVisible && UiExpression.truth(values.get("#visible"));
            final boolean stateBranch = UiExpression.truth(inherited.get("$__state_branch"));
            values.put("$__effective_visible", new JsonPrimitive(visible));
            final JsonObject node = new JsonObject();
            node.addProperty("name", name);
            // Structural keys are left out because they are handled separately below, and "$" keys
            // are inputs rather than output properties.
            for (final Map.Entry<String, JsonElement> entry : control.entrySet()) {
                if (entry.getKey().startsWith("$") || Set.of("bindings", "variables", "controls", "factory", "property_bag", "modifications").contains(entry.getKey())) continue;
                node.add(entry.getKey(), JsonUiProgram.resolveValue(entry.getValue(), values, 0));
            }
            // A bound "#" value overrides the copied property of the same name. collection_length
            // bound to an array is reported as that array's size.
            for (final String property : List.of("text", "hover_text", "texture", "texture_file_system", "visible", "enabled", "alpha", "collection_length", "maximum_grid_items", "toggle_state", "slider_value", "slider_steps", "slider_text", "text_edit_box_text", "item_id_aux", "touch_progress_bar_visible", "progress_bar_visible", "progress_bar_total_amount", "progress_bar_current_amount", "disabled_filter_visible")) {
                if (values.containsKey("#" + property)) {
                    final JsonElement value = values.get("#" + property);
                    node.add(property, property.equals("collection_length") && value.isJsonArray() ? new JsonPrimitive(value.getAsJsonArray().size()) : value);
                }
            }
            node.add("propagate_alpha", values.get("#propagateAlpha"));
            if (control.has("property_bag")) node.add("property_bag", JsonUiProgram.resolveValue(control.get("property_bag"), values, 0));
            // The node's visible field is the effective value, combining the parent's visibility
            // with its own.
            node.addProperty("visible", visible);
            // A state-branch control such as a slider's hover control is expanded even while
            // hidden, so its own visibility is reported separately.
            if (stateBranch) node.addProperty("visible_when_active", UiExpression.truth(values.get("#visible")));
            if (!node.has("type")) node.addProperty("type", "panel");
            // A bound grid dimension must resolve to an array of two non-negative integers; a
            // non-array throws here, and integerPair checks the pair.
            if ("grid".equals(string(node, "type")) && control.has("grid_dimension_binding")) {
                final JsonElement dimensions = JsonUiProgram.resolveValue(control.get("grid_dimension_binding"), values, 0);
                if (!dimensions.isJsonArray()) throw new IllegalArgumentException("Missing UI grid dimension binding");
                integerPair(dimensions, "bound grid dimensions");
                node.add("grid_dimensions", dimensions);
            }
            // A "url" texture must be an absolute https URI with a host, no user info and no
            // fragment, and at most 8,192 characters. A safe pack path is replaced by its
            // textureId, and its sibling ".json" metadata adds either aseprite data, when "meta"
            // is present, or nineslice_size and base_size. Any other non-empty texture throws.
            if (node.has("texture")) {
                final String texture = UiExpression.text(node.get("texture"));
                if (!texture.isEmpty() && "url".equals(string(node, "texture_file_system"))) {
                    final URI source = URI.create(texture);
                    if (texture.length() > 8_192 || !"https".equalsIgnoreCase(source.getScheme()) || source.getHost() == null || source.getUserInfo() != null || source.getFragment() != null)
                        throw new IllegalArgumentException("Unsupported UI texture URL");
                } else if (!texture.isEmpty() && JsonUiProgram.safePath(texture)) {
                    node.addProperty("texture", JsonUiProgram.textureId(texture));
                    final byte[] metadata = JsonUiProgram.this.textureFiles.get(JsonUiProgram.textureBasename(texture) + ".json");
                    if (metadata != null) {
                        final JsonElement parsed = JsonParser.parseString(new String(metadata, StandardCharsets.UTF_8));
                        if (parsed.isJsonObject()) {
                            final JsonObject properties = parsed.getAsJsonObject();
                            if (properties.has("meta") && !properties.get("meta").isJsonNull())
                                node.add("aseprite", UiAsepriteMetadata.resolve(properties));
                            else for (final String property : List.of("nineslice_size", "base_size"))
                                if (properties.has(property)) node.add(property, properties.get(property));
                        }
                    }
                } else if (!texture.isEmpty()) throw new IllegalArgumentException("Unsupported UI texture path");
            }
            // A property among alpha, offset, size, color and uv whose value is an "@" reference
            // is compiled into a shared track list and removed from the node. "anims" entries are
            // compiled the same way. roots holds the starting track of each chain, without
            // duplicates.
            final JsonArray animationRoots = new JsonArray();
            final JsonArray animationTracks = new JsonArray();
            final Map<String, Integer> animationIndices = new LinkedHashMap<>();
            for (final String property : List.of("alpha", "offset", "size", "color", "uv")) {
                final JsonElement animationReference = node.get(property);
                if (animationReference != null && animationReference.isJsonPrimitive()
                    && animationReference.getAsJsonPrimitive().isString() && animationReference.getAsString().startsWith("@")) {
                    final int root = this.animation(animationReference.getAsString(), values, animationTracks, animationIndices);
                    if (!animationRoots.asList().contains(new JsonPrimitive(root))) animationRoots.add(root);
                    node.remove(property);
                }
            }
            // A missing animation in "anims" rolls back only its own tracks and is recorded. A
            // missing animation named by a property propagates, and expandChild then drops the
            // whole control.
            if (node.has("anims") && node.get("anims").isJsonArray()) for (final JsonElement animationReference : node.getAsJsonArray("anims")) {
                if (!animationReference.isJsonPrimitive() || !animationReference.getAsJsonPrimitive().isString())
                    throw new IllegalArgumentException("Unsupported UI animation reference");
                final int trackCount = animationTracks.size();
                try {
                    final int root = this.animation(animationReference.getAsString(), values, animationTracks, animationIndices);
                    if (!animationRoots.asList().contains(new JsonPrimitive(root))) animationRoots.add(root);
                } catch (final MissingControlException missing) {
                    // Drop the tracks added by the failed animation chain
                    while (animationTracks.size() > trackCount) animationTracks.remove(animationTracks.size() - 1);
                    animationIndices.values().removeIf(index -> index >= trackCount);
                    this.missingTemplates.add(missing.getMessage());
                }
            }
            if (!animationRoots.isEmpty()) {
                final JsonObject program = new JsonObject();
                program.add("roots", animationRoots);
                program.add("tracks", animationTracks);
                node.add("animation_program", program);
            }
            // Only a label's "text" and a custom hover_text_renderer's "hover_text" are localized.
            // The text is translated unless localize is false, and localize is then set false so
            // the text is not translated again. A component is built from its formatting codes.
            final String textProperty = "label".equals(string(node, "type")) ? "text"
                : "custom".equals(string(node, "type")) && "hover_text_renderer".equals(string(node, "renderer")) ? "hover_text" : "";
            if (!textProperty.isEmpty() && node.has(textProperty) && !node.get(textProperty).isJsonNull()) {
                String text = UiExpression.text(node.get(textProperty));
                if (!node.has("localize") || UiExpression.truth(node.get("localize"))) text = JsonUiProgram.this.translator.apply(text);
                node.addProperty(textProperty, text);
                node.addProperty("localize", false);
                node.add(textProperty + "_component", TextUtil.textComponentToGson(TextUtil.stringToTextComponent(text, JsonUiProgram.this.formattingColors)));
            }
            // A font_type without a registered id adds neither font nor line height.
            final String font = JsonUiProgram.this.fonts.id(string(node, "font_type"));
            if (font != null) {
                node.addProperty("font", font);
                final Double lineHeight = JsonUiProgram.this.fonts.lineHeight(string(node, "font_type"));
                if (lineHeight != null) node.addProperty("font_line_height", lineHeight);
            }
            this.bindings.decorate(node, control, values, selectedScope);
            final JsonArray children = new JsonArray();
            // A hidden control outside a state branch ends with no children, so nothing below it
            // is expanded or counted.
            if (!visible && !stateBranch) {
                node.add("children", children);
                return node;
            }
            final JsonElement childControls = JsonUiProgram.resolveValue(control.get("controls"), values, 0);
            // "controls" must resolve to an array or null; any other value throws.
            if (childControls.isJsonArray()) this.children(childControls.getAsJsonArray(), children, values, selectedScope, depth, stateControls(node), manualGrid(node));
            else if (!childControls.isJsonNull()) throw new IllegalArgumentException("Invalid UI controls collection");
            if (control.has("factory") && control.get("factory").isJsonObject())
                this.factory(control.getAsJsonObject("factory"), node, children, values, selectedScope, depth);
            if ("factory".equals(string(control, "type")) && (control.has("control_ids") || control.has("control_name")))
                this.factory(control, node, children, values, selectedScope, depth);
            if ("grid".equals(string(control, "type")) && control.has("grid_item_template"))
                this.collection(UiExpression.text(JsonUiProgram.resolveValue(control.get("grid_item_template"), values, 0)),
                    children, values, selectedScope, string(node, "collection_name"), depth);
            node.add("children", children);
            return node;
        }

        private int animation(final String reference, final Map<String, JsonElement> values, final JsonArray tracks, final Map<String, Integer> indices) {
            String next = animationName(reference, UiExpression.text(values.get("$__namespace")));
            final int root = indices.getOrDefault(next, tracks.size());
            JsonObject previous = null;
            while (!next.isEmpty()) {
                final Integer existing = indices.get(next);
                if (existing == null) {
                    if (tracks.size() >= 256)
                        throw new IllegalArgumentException("UI animation graph exceeds track limit");
                    final JsonObject definition = JsonUiProgram.this.template(next, new HashSet<>(), this.requiredDefinitions);
                    if (definition == null) throw new MissingControlException(next);
                    final Map<String, JsonElement> animated = new HashMap<>(values);
                    declarations(definition, animated);
                    final JsonObject track = new JsonObject();
                    for (final Map.Entry<String, JsonElement> entry : definition.entrySet()) {
                        if (!entry.getKey().startsWith("$"))
                            track.add(entry.getKey(), JsonUiProgram.resolveValue(entry.getValue(), animated, 0));
                    }
                    final int index = tracks.size();
                    indices.put(next, index);
                    if (previous != null) previous.addProperty("next_index", index);
                    tracks.add(track);
                    final String successor = string(track, "next");
                    // animationName always yields a dotted name, so the current track's namespace
                    // is found here. A bare successor is qualified with that namespace.
                    next = successor.isEmpty() ? "" : animationName(successor, next.substring(0, next.indexOf('.')));
                    previous = track;
                } else {
                    if (previous != null) previous.addProperty("next_index", existing);
                    break;
                }
            }
            return root;
        }

        private static String animationName(final String reference, final String namespace) {
            final String name = reference.startsWith("@") ? reference.substring(1) : reference;
            return name.contains(".") ? name : namespace + "." + name;
        }

        private JsonObject expandChild(final String reference, final JsonObject overrides, final Map<String, JsonElement> inherited, final UiBindings.Scope scope, final ManualGrid parentGrid, final int depth) {
            try {
                return this.expand(reference, overrides, inherited, scope, parentGrid, depth);
            } catch (final MissingControlException missing) {
                this.missingTemplates.add(missing.getMessage());
                return null;
            }
        }

        /**
         * Each array element is an object with one or more child declarations, and they are
         * expanded in order. A child named as one of this control's state controls gets
         * "$__state_branch", so it is expanded even when hidden.
         */
        private void children(final JsonArray input, final JsonArray output, final Map<String, JsonElement> values, final UiBindings.Scope scope, final int depth, final Set<String> stateControls, final ManualGrid grid) {
            for (final JsonElement element : input) {
                if (!element.isJsonObject()) throw new IllegalArgumentException("Invalid UI child");
                for (final Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                    if (!entry.getValue().isJsonObject()) throw new IllegalArgumentException("Invalid UI control");
                    final String name = JsonUiProgram.substitute(entry.getKey(), values).split("@", 2)[0];
                    final Map<String, JsonElement> context;
                    if (stateControls.contains(name)) {
                        context = new HashMap<>(values);
                        context.put("$__state_branch", new JsonPrimitive(true));
                    } else context = values;
                    final JsonObject child = this.expandChild(entry.getKey(), entry.getValue().getAsJsonObject(), context, scope, grid, depth + 1);
                    if (child != null) output.add(child);
                }
            }
        }

        /**
         * A grid with a collection name but no item template places its declared children by
         * grid_position. The column count is the first grid dimension, and missing dimensions give
         * 0 columns, so the index is just the column.
         */
        private static ManualGrid manualGrid(final JsonObject node) {
            return "grid".equals(string(node, "type")) && string(node, "grid_item_template").isEmpty()
                && !string(node, "collection_name").isEmpty()
                ? new ManualGrid(string(node, "collection_name"), integerPair(node.get("grid_dimensions"), "grid dimensions")[0]) : null;
        }

        /**
         * A missing or null value gives [0, 0]. Otherwise exactly two whole numbers within int
         * range, each at least zero, are required. For example, [3.0, 1] passes, while [1.5, 0] or
         * [-1, 0] throws.
         */
        private static int[] integerPair(final JsonElement value, final String property) {
            if (value == null || value.isJsonNull()) return new int[]{0, 0};
            if (!value.isJsonArray() || value.getAsJsonArray().size() != 2)
                throw new IllegalArgumentException("Invalid UI " + property);
            final int[] pair = new int[2];
            for (int axis = 0; axis < pair.length; axis++) {
                final JsonElement number = value.getAsJsonArray().get(axis);
                if (!number.isJsonPrimitive() || !number.getAsJsonPrimitive().isNumber())
                    throw new IllegalArgumentException("Invalid UI " + property);
                try {
                    pair[axis] = number.getAsBigDecimal().intValueExact();
                } catch (final ArithmeticException malformed) {
                    throw new IllegalArgumentException("Invalid UI " + property, malformed);
                }
                if (pair[axis] < 0) throw new IllegalArgumentException("Invalid UI " + property);
            }
            return pair;
        }

        /**
         * Only slider and slider_box controls name state children; for any other type the set is
         * empty.
         */
        private static Set<String> stateControls(final JsonObject node) {
            final List<String> properties = switch (string(node, "type")) {
                case "slider" -> List.of("default_control", "hover_control");
                case "slider_box" -> List.of("default_control", "hover_control", "locked_control", "indent_control");
                default -> List.of();
            };
            final Set<String> names = new HashSet<>();
            for (final String property : properties) {
                final String name = string(node, property);
                if (!name.isEmpty()) names.add(name);
            }
            return names;
        }

        /**
         * With control_name, a "factory"-type node gets that single control, and any other host
         * builds one child per collection entry. With control_ids, a "factory"-type node picks the
         * template keyed by bindings.factoryKey(). Other hosts map each entry of the
         * "#collection_length" array, given directly or through a variable holding one, to a
         * template, giving each child the scope at the entry's position.
         */
        private void factory(final JsonObject factory, final JsonObject node, final JsonArray children, final Map<String, JsonElement> values, final UiBindings.Scope scope, final int depth) {
            node.addProperty("factory_name", string(factory, "name"));
            if (factory.has("control_name")) {
                final String reference = UiExpression.text(JsonUiProgram.resolveValue(factory.get("control_name"), values, 0));
                if ("factory".equals(string(node, "type"))) {
                    final JsonObject child = this.expandChild(reference, new JsonObject(), values, scope, null, depth + 1);
                    if (child != null) children.add(child);
                } else this.collection(reference, children, values, scope, string(node, "collection_name"), depth);
            } else if (factory.has("control_ids") && factory.get("control_ids").isJsonObject()) {
                final JsonObject ids = factory.getAsJsonObject("control_ids");
                if ("factory".equals(string(node, "type"))) {
                    final JsonElement selected = ids.get(this.bindings.factoryKey());
                    if (selected != null) {
                        final JsonObject child = this.expandChild(UiExpression.text(JsonUiProgram.resolveValue(selected, values, 0)), new JsonObject(), values, scope, null, depth + 1);
                        if (child != null) children.add(child);
                    }
                } else {
                    final JsonElement collection = values.get("#collection_length");
                    final JsonElement entries = collection != null && collection.isJsonArray() ? collection : values.get(UiExpression.text(collection));
                    if (entries != null && entries.isJsonArray()) {
                        int index = 0;
                        for (final JsonElement entry : entries.getAsJsonArray()) {
                            final int elementIndex = index++;
                            final JsonElement selected = ids.get(UiExpression.text(entry));
                            if (selected != null) {
                                final JsonObject child = this.expandChild(UiExpression.text(JsonUiProgram.resolveValue(selected, values, 0)), new JsonObject(), values, this.scope(string(node, "collection_name"), elementIndex, scope), null, depth + 1);
                                if (child != null) children.add(child);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Builds one child per collection entry from the same template. Each child gets
         * "#collection_index" and its own scope. An empty template name, or more than MAX_NODES
         * entries, throws.
         */
        private void collection(final String template, final JsonArray children, final Map<String, JsonElement> values, final UiBindings.Scope scope, final String collection, final int depth) {
            if (template.isEmpty()) throw new IllegalArgumentException("Empty UI collection template");
            final String name = collection.isEmpty() ? this.bindings.defaultCollection() : collection;
            final UiBindings.Collection entries = this.collection(name, scope);
            if (entries.entries().size() > MAX_NODES) throw new IllegalArgumentException("UI collection exceeds limits");
            for (int index = 0; index < entries.entries().size(); index++) {
                final Map<String, JsonElement> context = new HashMap<>(values);
                context.put("#collection_index", new JsonPrimitive(index));
                final UiBindings.Scope childScope = new UiBindings.Scope(name, index, scope);
                final JsonObject child = this.expandChild(template, new JsonObject(), context, childScope, null, depth + 1);
                if (child != null) children.add(child);
            }
        }

        /**
         * property_bag entries are added to values first, so bindings and properties can read
         * them. For each binding, "none" types and ignored bindings are skipped. The value comes
         * from the binding engine when the type is not "view", no source control is named and the
         * engine has the key; otherwise the expression is resolved against the source values. Only
         * "#" targets are stored, for example "#text" then reaches the node's text property.
         */
        private void bind(final JsonObject control, final Map<String, JsonElement> values, final UiBindings.Scope scope) {
            final JsonElement propertyBag = JsonUiProgram.resolveValue(control.get("property_bag"), values, 0);
            if (propertyBag.isJsonObject()) for (final Map.Entry<String, JsonElement> entry : propertyBag.getAsJsonObject().entrySet())
                values.put(entry.getKey(), JsonUiProgram.resolveValue(entry.getValue(), values, 0));
            final JsonElement bindings = control.has("bindings") && control.get("bindings").isJsonArray()
                ? control.get("bindings") : JsonUiProgram.resolveValue(control.get("bindings"), values, 0);
            if (!bindings.isJsonArray()) return;
            for (final JsonElement element : bindings.getAsJsonArray()) {
                final JsonObject binding = element.getAsJsonObject();
                final String bindingType = JsonUiProgram.bindingName(binding, "binding_type", values);
                if (bindingType.equals("none") || UiExpression.truth(JsonUiProgram.resolveValue(binding.get("ignored"), values, 0))) continue;
                final String sourceControl = JsonUiProgram.bindingName(binding, "source_control_name", values);
                final Map<String, JsonElement> source = sourceControl.isEmpty() ? values : this.controls.getOrDefault(sourceControl, values);
                final String expression = binding.has("source_property_name") ? JsonUiProgram.bindingName(binding, "source_property_name", values)
                    : JsonUiProgram.bindingName(binding, "binding_name", values);
                if (expression.isEmpty()) continue;
                final String collection = JsonUiProgram.bindingName(binding, "binding_collection_name", values);
                final Map<String, JsonElement> engine = this.engine(scope, collection, "collection_details".equals(bindingType));
                final JsonElement value = !"view".equals(bindingType) && sourceControl.isEmpty() && engine.containsKey(expression)
                    ? engine.get(expression) : JsonUiProgram.resolveValue(new JsonPrimitive(expression), source, 0);
                final String target = binding.has("target_property_name") ? JsonUiProgram.bindingName(binding, "target_property_name", values)
                    : binding.has("binding_name_override") ? JsonUiProgram.bindingName(binding, "binding_name_override", values) : expression;
                if (target.startsWith("#") && value != null) values.put(target, value);
            }
        }
    }

    /**
     * Collection cache key, pairing a collection name with the scope it is nested in.
     */
    private record CollectionKey(String name, UiBindings.Scope parent) {
    }

    /**
     * The collection a manual grid indexes into, and the column count used to turn a grid position
     * into an entry index.
     */
    private record ManualGrid(String collection, int columns) {
    }
}
