/*
 * Turns a JSON UI program into native container scenes for a Java menu and checks which inventory
 * actions those scenes may send. exportProgram writes a title and a native_actions flag into a
 * program, and fromProgram reads the same keys back, so the two form a round trip. resolve builds
 * a Controller from a validated MenuView and lets the program resolve the kind's screen and panel
 * against it. It then packs the result with the menu id, the container data and the missing
 * templates. Controller.decorate tags emitted nodes with inventory_slot, collection,
 * inventory_manual and inventory_actions, and actionScope walks that tagged tree to find the slots
 * open to count-one placement.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ContainerUi {
    private final JsonUiProgram program;
    /**
     * Title fixed by the program itself; when null, each menu supplies its own title, which is
     * then never localized.
     */
    private final Title title;
    /**
     * When set, decorate marks manual grids and lets count-one placement actions through; only
     * fromProgram can set it to true.
     */
    private final boolean nativeActions;

    public ContainerUi(final JsonUiProgram program) {
        this(program, null, false);
    }

    private ContainerUi(final JsonUiProgram program, final Title title, final boolean nativeActions) {
        this.program = program;
        this.title = title;
        this.nativeActions = nativeActions;
    }

    /**
     * Both title globals must be present to fix a title; with either missing, the title stays null
     * and each menu's own title is used. Values of the wrong JSON type throw instead of being
     * ignored. An absent native_actions key means false.
     */
    public static ContainerUi fromProgram(final JsonObject source) {
        final JsonObject globals = source.getAsJsonObject("globals");
        Title title = null;
        if (globals != null && globals.has("$container_title") && globals.has("$localize_title")) {
            final JsonElement text = globals.get("$container_title");
            final JsonElement localize = globals.get("$localize_title");
            if (!text.isJsonPrimitive() || !text.getAsJsonPrimitive().isString() || !localize.isJsonPrimitive() || !localize.getAsJsonPrimitive().isBoolean()) {
                throw new IllegalArgumentException("Invalid container title variables");
            }
            title = new Title(text.getAsString(), localize.getAsBoolean());
        }
        return new ContainerUi(JsonUiProgram.fromProgram(source), title, source.has("native_actions") && source.get("native_actions").getAsBoolean());
    }

    public JsonObject exportProgram(final Kind kind, final Title title) {
        return exportProgram(kind, title, false);
    }

    /**
     * Returns null for a null kind or title, when the export lacks the kind's screen or panel
     * definition, or when exporting throws either caught exception. The title is written both as
     * condition_title and as the two globals fromProgram reads, so a re-import fixes the same
     * title.
     */
    public JsonObject exportProgram(final Kind kind, final Title title, final boolean nativeActions) {
        if (kind == null || title == null) return null;
        try {
            final String screen = kind.host;
            final String panel = kind.panel;
            final JsonObject exported = program.export(Set.of(screen, panel), new JsonPrimitive(title.raw));
            final JsonObject definitions = exported.getAsJsonObject("definitions");
            if (!definitions.has(screen) || !definitions.has(panel)) return null;
            exported.addProperty("condition_title", title.raw);
            if (nativeActions) exported.addProperty("native_actions", true);
            exported.getAsJsonObject("globals").addProperty("$container_title", title.raw);
            exported.getAsJsonObject("globals").addProperty("$localize_title", title.localize);
            return exported;
        } catch (final IllegalArgumentException | IllegalStateException ignored) {
            return null;
        }
    }

    /**
     * Any IllegalArgumentException or IllegalStateException during resolution, including the
     * payload-limit check in resolveScene, becomes null.
     */
    public JsonObject resolve(final MenuView menu) {
        try {
            return resolveScene(menu);
        } catch (final IllegalArgumentException | IllegalStateException ignored) {
            return null;
        }
    }

    JsonObject resolveScene(final MenuView menu) {
        // A title fixed by the program wins over the menu's title.
        final Controller controller = new Controller(menu, title == null ? new Title(menu.title, false) : title, nativeActions);
        final String screen = menu.kind.host;
        final String panel = menu.kind.panel;
        final JsonUiProgram.Resolution resolved = program.resolveScreen(screen, panel, controller);
        // A screen that resolves to no root yields no scene at all.
        if (resolved.root() == null) return null;
        final JsonObject scene = new JsonObject();
        scene.addProperty("format", 1);
        scene.addProperty("menu_id", menu.menuId);
        scene.add("root", resolved.root());
        final JsonArray data = new JsonArray();
        menu.data.forEach(data::add);
        scene.add("container_data", data);
        final JsonArray missing = new JsonArray();
        resolved.missingTemplates().forEach(missing::add);
        scene.add("missing_templates", missing);
        // Size is measured on the serialized UTF-8 form, so a multibyte title character counts
        // more than once; exceeding the limit throws, and resolve turns that into null.
        if (scene.toString().getBytes(StandardCharsets.UTF_8).length > JsonUiProgram.MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Container UI exceeds the payload limit");
        }
        return scene;
    }

    /**
     * Scenes with unresolved templates are refused, since their actions cannot be checked. subset
     * is true only when some visible node is manual and at least one count-one slot was found;
     * referencedSlots holds every container slot that a manual node shows, visible or not.
     */
    public static ActionScope actionScope(final JsonObject scene, final int containerSlots) {
        if (scene == null || !scene.getAsJsonArray("missing_templates").isEmpty()) throw new IllegalArgumentException("Incomplete native inventory program");
        final Set<Integer> slots = new HashSet<>();
        final Set<Integer> referenced = new HashSet<>();
        // One-element array so that every level of the recursion can set the same flag.
        final boolean[] manual = new boolean[1];
        collectActions(scene.getAsJsonObject("root"), true, true, false, containerSlots, slots, referenced, manual);
        return new ActionScope(manual[0] && !slots.isEmpty(), Set.copyOf(slots), Set.copyOf(referenced));
    }

    private static void collectActions(final JsonObject node, final boolean ancestorVisible, final boolean ancestorEnabled, final boolean ancestorManual, final int containerSlots, final Set<Integer> slots, final Set<Integer> referenced, final boolean[] manual) {
        // Visibility and enabled state pass down by AND, manual by OR: one hidden ancestor hides
        // the whole subtree, and one manual ancestor makes it manual.
        final boolean visible = ancestorVisible && stateFlag(node, "visible", true);
        final boolean enabled = ancestorEnabled && stateFlag(node, "enabled", true);
        final boolean nodeManual = ancestorManual || stateFlag(node, "inventory_manual", false);
        // This runs before the visibility check, so hidden manual slots still count as referenced.
        if (nodeManual && "container_items".equals(JsonUiProgram.string(node, "collection")) && node.has("inventory_slot")) {
            final int slot = node.get("inventory_slot").getAsBigDecimal().intValueExact();
            if (slot < 0 || slot >= containerSlots) throw new IllegalArgumentException("Invalid native manual item slot");
            referenced.add(slot);
        }
        // A hidden node ends the walk here: its children are never visited and cannot set manual
        // or add action slots.
        if (!visible) return;
        manual[0] |= nodeManual;
        // A disabled node still recurses, but it passes enabled false down, so no action below it
        // is collected.
        if (node.has("inventory_actions") && enabled) {
            for (final JsonElement element : node.getAsJsonArray("inventory_actions")) {
                final JsonObject action = element.getAsJsonObject();
                final String target = action.get("to_button_id").getAsString();
                // Within a manual scope, slot hover is the only other action allowed; outside one,
                // every other action is skipped.
                if (!"button.container_auto_place_one".equals(target)) {
                    if (nodeManual && !"button.container_slot_hovered".equals(target)) throw new IllegalArgumentException("Unsupported native manual inventory action");
                    continue;
                }
                // A count-one action is accepted only on a manual container_items slot and bound
                // to a press. For example, a pressed mapping on a node with inventory_slot 4 in a
                // 27-slot chest adds 4, while the same mapping on an inventory_items node throws.
                if (!nodeManual || !"container_items".equals(JsonUiProgram.string(node, "collection")) || !node.has("inventory_slot") || !"pressed".equals(JsonUiProgram.string(action, "mapping_type"))) {
                    throw new IllegalArgumentException("Unbound native count-one action scope");
                }
                // The slot must be an exact integer within the container part of the menu, 0 to
                // containerSlots - 1.
                final int slot = node.get("inventory_slot").getAsBigDecimal().intValueExact();
                if (slot < 0 || slot >= containerSlots) throw new IllegalArgumentException("Invalid native action slot");
                slots.add(slot);
            }
        }
        if (node.has("children")) {
            for (final JsonElement child : node.getAsJsonArray("children")) {
                collectActions(child.getAsJsonObject(), visible, enabled, nodeManual, containerSlots, slots, referenced, manual);
            }
        }
    }

    /**
     * An absent key takes the fallback; a present non-boolean value throws rather than counting as
     * false.
     */
    private static boolean stateFlag(final JsonObject node, final String key, final boolean fallback) {
        if (!node.has(key)) return fallback;
        final JsonElement element = node.get(key);
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean()) throw new IllegalArgumentException("Unknown native inventory state " + key);
        return element.getAsBoolean();
    }

    /**
     * wireId identifies the kind on the wire, host and panel name the screen and panel definitions
     * resolved for it, and containerSlots counts the slots ahead of the player's 36.
     */
    public enum Kind {
        CHEST_3_ROWS(0, 27, "chest.small_chest_screen", "chest.small_chest_panel"),
        CHEST_6_ROWS(1, 54, "chest.large_chest_screen", "chest.large_chest_panel"),
        ENDER_CHEST(2, 27, "chest.ender_chest_screen", "chest.ender_chest_panel"),
        SHULKER_BOX(3, 27, "chest.shulker_box_screen", "chest.shulker_box_panel"),
        BARREL(4, 27, "chest.barrel_screen", "chest.barrel_panel"),
        HOPPER(5, 5, "redstone.hopper_screen", "redstone.panel"),
        DISPENSER(6, 9, "redstone.dispenser_screen", "redstone.panel"),
        DROPPER(7, 9, "redstone.dropper_screen", "redstone.panel"),
        /**
         * Its data are the Java menu's brewing time (0-400 ticks) and fuel (0-20 uses).
         */
        BREWING_STAND(8, 5, "brewing_stand.brewing_stand_screen", "brewing_stand.brewing_stand_panel", 400, 20);

        private final int wireId;
        private final int containerSlots;
        private final String host;
        private final String panel;
        /**
         * The highest value of each container data slot; a kind without data has none.
         */
        private final int[] dataLimits;

        /**
         * Only the brewing stand passes limits, so every other kind has an empty limit array and
         * must receive an empty data list.
         */
        Kind(final int wireId, final int containerSlots, final String host, final String panel, final int... dataLimits) {
            this.wireId = wireId;
            this.containerSlots = containerSlots;
            this.host = host;
            this.panel = panel;
            this.dataLimits = dataLimits;
        }

        public int wireId() {
            return wireId;
        }

        public int containerSlots() {
            return containerSlots;
        }

        public boolean legacy() {
            return this == CHEST_3_ROWS || this == CHEST_6_ROWS;
        }

        /**
         * The data before the server sent any: all zero.
         */
        public List<Integer> initialData() {
            // For the brewing stand this is [0, 0]; for every other kind it is an empty list.
            return Collections.nCopies(dataLimits.length, 0);
        }

        /**
         * Exactly one value per data slot, each within 0 and its limit; anything else throws.
         */
        public void validateData(final List<Integer> values) {
            // The size check comes first, so a null or short list never reaches the loop; a null
            // element throws as well.
            if (values == null || values.size() != dataLimits.length) throw new IllegalArgumentException("Invalid native container data");
            for (int index = 0; index < dataLimits.length; index++) {
                final Integer value = values.get(index);
                if (value == null || value < 0 || value > dataLimits[index]) throw new IllegalArgumentException("Invalid native container data " + index);
            }
        }

        /**
         * Scans every kind in declaration order; an unknown id throws.
         */
        public static Kind fromWireId(final int wireId) {
            for (final Kind kind : values()) {
                if (kind.wireId == wireId) return kind;
            }
            throw new IllegalArgumentException("Unsupported native container family");
        }
    }

    public record Title(String raw, boolean localize) {
        public Title {
            // The 8192 limit counts UTF-16 chars of raw, not encoded bytes.
            if (raw == null || raw.length() > 8192) throw new IllegalArgumentException("Invalid container title");
        }
    }

    /**
     * Result of actionScope; both sets are immutable copies.
     */
    public record ActionScope(boolean subset, Set<Integer> slots, Set<Integer> referencedSlots) {
    }

    public record Slot(int javaSlot, Map<String, JsonElement> presentation) {
        public Slot {
            // javaSlot is limited to 0..32767, and presentation is deep-copied into an immutable
            // map, so later changes to the caller's map or its JSON values do not reach it.
            if (javaSlot < 0 || javaSlot > 32767) throw new IllegalArgumentException("Invalid Java menu slot");
            presentation = copy(presentation);
        }
    }

    /**
     * data holds the menu's container data values, as the kind validates them; the resolved
     * scene carries them as container_data for the screen that draws it.
     */
    public record MenuView(int menuId, Kind kind, String title, List<Slot> slots, Map<String, JsonElement> cursor, List<Integer> data) {
        public MenuView {
            if (menuId < 0 || kind == null || title == null || title.length() > 8192) throw new IllegalArgumentException("Invalid Java menu identity");
            // Data is validated against the kind before copying, so List.copyOf never meets a null
            // element from it.
            kind.validateData(data);
            data = List.copyOf(data);
            slots = List.copyOf(slots);
            cursor = copy(cursor);
            // Slots must be unique and together cover exactly 0 through containerSlots + 35; the
            // size check plus the per-index check leave no gaps. A hopper, for example, needs java
            // slots 0 to 40.
            final Set<Integer> seen = new HashSet<>();
            for (final Slot slot : slots) {
                if (!seen.add(slot.javaSlot)) throw new IllegalArgumentException("Duplicate Java menu slot");
            }
            // Container slots followed by the 27 inventory and 9 hotbar slots
            if (seen.size() != kind.containerSlots + 36) throw new IllegalArgumentException("Incomplete Java container menu");
            for (int index = 0; index < seen.size(); index++) {
                if (!seen.contains(index)) throw new IllegalArgumentException("Missing Java container slot " + index);
            }
        }
    }

    /**
     * Bindings for one menu resolution: they expose three slot collections and the title, platform
     * and cursor globals to the program, and they tag emitted nodes for the native screen and for
     * actionScope.
     */
    static final class Controller implements UiBindings {
        /**
         * Mapping targets passed through as inventory actions inside a collection; count-one
         * placement is added only with nativeActions.
         */
        private static final Set<String> ACTIONS = Set.of(
                "button.container_take_all_place_all",
                "button.container_take_half_place_one",
                "button.container_auto_place",
                "button.drop_one",
                "button.drop_all",
                "button.coalesce_stack",
                "button.shape_drawing",
                "button.container_slot_hovered"
        );
        private final boolean nativeActions;
        private final Map<String, Collection> collections = new HashMap<>();
        private final Map<String, JsonElement> globals = new HashMap<>();

        private Controller(final MenuView menu, final Title title, final boolean nativeActions) {
            this.nativeActions = nativeActions;
            final Map<Integer, Slot> slots = new HashMap<>();
            menu.slots.forEach(slot -> slots.put(slot.javaSlot, slot));
            // The ranges follow MenuView's slot order; for a 27-slot chest, container_items is
            // 0-26, inventory_items is 27-53 and hotbar_items is 54-62.
            collections.put("container_items", collection(slots, 0, menu.kind.containerSlots));
            collections.put("inventory_items", collection(slots, menu.kind.containerSlots, 27));
            collections.put("hotbar_items", collection(slots, menu.kind.containerSlots + 27, 9));
            globals.put("$container_title", new JsonPrimitive(title.raw));
            globals.put("$localize_title", new JsonPrimitive(title.localize));
            globals.put("$thistext", new JsonPrimitive(title.raw));
            globals.put("$desktop_screen", new JsonPrimitive(true));
            globals.put("$pocket_screen", new JsonPrimitive(false));
            globals.put("#is_using_gamepad", new JsonPrimitive(false));
            globals.put("#is_using_touch", new JsonPrimitive(false));
            // Cursor values go in after the defaults and can replace them, while
            // #inventory_selected_item is set afterwards and always stays the cursor marker.
            globals.putAll(menu.cursor);
            final JsonObject cursorReference = new JsonObject();
            cursorReference.addProperty("cursor", true);
            globals.put("#inventory_selected_item", cursorReference);
        }

        /**
         * MenuView guarantees that every index in the range exists, so the lookup is never null
         * there. Each entry copies the slot's presentation and then adds its java_slot reference
         * and its index relative to start, overwriting any presentation keys of the same names.
         */
        static Collection collection(final Map<Integer, Slot> slots, final int start, final int count) {
            final List<Map<String, JsonElement>> entries = new ArrayList<>();
            for (int index = 0; index < count; index++) {
                final Slot slot = slots.get(start + index);
                final Map<String, JsonElement> values = new HashMap<>(slot.presentation);
                final JsonObject reference = new JsonObject();
                reference.addProperty("java_slot", slot.javaSlot);
                values.put("#item_renderer_data", reference);
                values.put("#collection_index", new JsonPrimitive(index));
                entries.add(values);
            }
            return new Collection(entries, Map.of("#collection_total_items", new JsonPrimitive(count)));
        }

        @Override
        public Map<String, JsonElement> globals() {
            // Returns the live map, not a copy.
            return globals;
        }

        @Override
        public String defaultCollection() {
            return "container_items";
        }

        @Override
        public Collection collection(final String name, final Scope parent) {
            // Form collections resolve to empty lists, so form templates render nothing here; any
            // other unknown name throws, and resolve yields null. Known names return the same
            // shared Collection on each call.
            if (Set.of("form_buttons", "custom_form").contains(name)) return new Collection(List.of(), Map.of());
            final Collection result = collections.get(name);
            if (result == null) throw new IllegalArgumentException("Unsupported inventory collection " + name);
            return result;
        }

        @Override
        public void decorate(final JsonObject emitted, final JsonObject node, final Map<String, JsonElement> values, final Scope scope) {
            // A grid bound to a collection without a per-item template is marked manual;
            // collectActions reads this flag through stateFlag.
            if (nativeActions && "grid".equals(JsonUiProgram.string(emitted, "type")) && emitted.has("collection_name") && !emitted.has("grid_item_template")) {
                emitted.addProperty("inventory_manual", true);
            }
            // Inside a collection item, the node is tagged with its java slot, collection name and
            // index, which collectActions needs in order to bind count-one actions.
            if (scope != null) {
                final JsonObject reference = variables(scope).get("#item_renderer_data").getAsJsonObject();
                emitted.addProperty("inventory_slot", reference.get("java_slot").getAsInt());
                emitted.addProperty("collection", scope.collection());
                emitted.addProperty("collection_index", scope.index());
            } else if ("inventory_item_renderer".equals(JsonUiProgram.string(emitted, "renderer"))
                    && values.get("#item_id_aux") instanceof JsonObject reference && reference.has("cursor")) {
                emitted.addProperty("inventory_cursor", true);
            }
            // A label showing a stack count is tagged by its source: slot counts only inside a
            // collection, cursor counts anywhere.
            if ("label".equals(JsonUiProgram.string(emitted, "type"))) {
                final String count = countSource(node, values);
                if (scope != null && "#inventory_stack_count".equals(count)) {
                    emitted.addProperty("inventory_count", "slot");
                } else if ("#inventory_selected_item_stack_count".equals(count)) {
                    emitted.addProperty("inventory_count", "cursor");
                }
            }
            actions(emitted, values, scope, nativeActions);
        }

        /**
         * Turns a node's button mappings into the inventory actions and close command the native
         * screen runs; CookingUi's slots take the same rules.
         */
        static void actions(final JsonObject emitted, final Map<String, JsonElement> values, final Scope scope, final boolean nativeActions) {
            // Mappings are resolved in place, so the emitted button_mappings hold concrete strings
            // afterwards.
            if (!emitted.has("button_mappings") || !emitted.get("button_mappings").isJsonArray()) return;
            final JsonArray actions = new JsonArray();
            for (final JsonElement element : emitted.getAsJsonArray("button_mappings")) {
                final JsonObject mapping = element.getAsJsonObject();
                for (final String field : List.of("from_button_id", "to_button_id", "mapping_type")) {
                    if (mapping.has(field)) mapping.addProperty(field, UiExpression.text(JsonUiProgram.resolveValue(mapping.get(field), values, 0)));
                }
                // The ignored flag is written back as a boolean only when the mapping had one; an
                // ignored mapping adds neither an action nor a command.
                final boolean ignored = UiExpression.truth(JsonUiProgram.resolveValue(mapping.get("ignored"), values, 0));
                if (mapping.has("ignored")) mapping.addProperty("ignored", ignored);
                if (ignored) continue;
                final String action = JsonUiProgram.string(mapping, "to_button_id");
                // Inventory actions need a collection scope, so mappings outside one are dropped,
                // unless they exit the menu, which sets the close command instead.
                if (scope != null && (ACTIONS.contains(action) || (nativeActions && "button.container_auto_place_one".equals(action)))) {
                    final JsonObject translated = mapping.deepCopy();
                    translated.addProperty("to_button_id", action);
                    actions.add(translated);
                } else if (Set.of("button.menu_exit", "button.try_menu_exit").contains(action)) {
                    emitted.addProperty("inventory_command", "close");
                }
            }
            // No inventory_actions key is added when no mapping passed.
            if (!actions.isEmpty()) emitted.add("inventory_actions", actions);
        }

        private static String countSource(final JsonObject element, final Map<String, JsonElement> values) {
            // Starts from the text property's binding name. A later binding that targets #text
            // replaces it, with the last one winning, and one that names a source control clears
            // it to empty.
            String source = JsonUiProgram.bindingName(element, "text", values);
            final JsonElement bindings = element.has("bindings") && element.get("bindings").isJsonArray() ? element.get("bindings") : JsonUiProgram.resolveValue(element.get("bindings"), values, 0);
            if (!bindings.isJsonArray()) return source;
            for (final JsonElement item : bindings.getAsJsonArray()) {
                final JsonObject binding = item.getAsJsonObject();
                if ("none".equals(JsonUiProgram.bindingName(binding, "binding_type", values)) || UiExpression.truth(JsonUiProgram.resolveValue(binding.get("ignored"), values, 0))) continue;
                final String expression = JsonUiProgram.bindingName(binding, binding.has("source_property_name") ? "source_property_name" : "binding_name", values);
                final String target = binding.has("target_property_name") ? JsonUiProgram.bindingName(binding, "target_property_name", values)
                        : binding.has("binding_name_override") ? JsonUiProgram.bindingName(binding, "binding_name_override", values) : expression;
                if ("#text".equals(target)) source = JsonUiProgram.bindingName(binding, "source_control_name", values).isEmpty() ? expression : "";
            }
            return source;
        }
    }

    /**
     * Deep-copies each value and freezes the result, so callers never share JSON objects with the
     * record.
     */
    private static Map<String, JsonElement> copy(final Map<String, JsonElement> values) {
        final Map<String, JsonElement> result = new HashMap<>();
        values.forEach((key, value) -> result.put(key, value.deepCopy()));
        return Map.copyOf(result);
    }
}
