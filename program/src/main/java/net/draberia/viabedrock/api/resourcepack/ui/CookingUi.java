package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The furnace counterpart of {@link ContainerUi}: one program for the three cooking families, resolved against a
 * menu with its cooking progress and recipe book.
 */
public final class CookingUi {
    /**
     * Ingredient, fuel and result come before the 36 player inventory slots.
     */
    private static final int CONTAINER_SLOTS = 3;
    private final JsonUiProgram program;

    public CookingUi(final JsonUiProgram program) {
        this.program = program;
    }

    public static CookingUi fromProgram(final JsonObject source) {
        return new CookingUi(JsonUiProgram.fromProgram(source));
    }

    /**
     * Null when the family or title is missing or the family's screen and panel do not both survive the export.
     */
    public JsonObject exportProgram(final Family family, final ContainerUi.Title title) {
        if (family == null || title == null) return null;
        try {
            final JsonObject exported = program.export(Set.of(family.host, family.panel), new JsonPrimitive(title.raw()));
            final JsonObject definitions = exported.getAsJsonObject("definitions");
            if (!definitions.has(family.host) || !definitions.has(family.panel)) return null;
            exported.getAsJsonObject("globals").addProperty("$container_title", title.raw());
            exported.getAsJsonObject("globals").addProperty("$localize_title", title.localize());
            return exported;
        } catch (final IllegalArgumentException | IllegalStateException ignored) {
            return null;
        }
    }

    /**
     * The scene of the menu, in ContainerUi's form with the progress as container data; null when it can't be
     * resolved.
     */
    public JsonObject resolve(final MenuView menu) {
        try {
            final JsonUiProgram.Resolution resolved = program.resolveScreen(menu.family.host, menu.family.panel, new Controller(menu));
            if (resolved.root() == null) return null;
            final JsonObject scene = new JsonObject();
            scene.addProperty("format", 1);
            scene.addProperty("menu_id", menu.menuId);
            scene.add("root", resolved.root());
            final JsonArray data = new JsonArray();
            menu.progress.data().forEach(data::add);
            scene.add("container_data", data);
            final JsonArray missing = new JsonArray();
            resolved.missingTemplates().forEach(missing::add);
            scene.add("missing_templates", missing);
            if (scene.toString().getBytes(StandardCharsets.UTF_8).length > JsonUiProgram.MAX_PAYLOAD_BYTES) {
                throw new IllegalArgumentException("Cooking UI exceeds the payload limit");
            }
            return scene;
        } catch (final IllegalArgumentException | IllegalStateException ignored) {
            return null;
        }
    }

    /**
     * ContainerUi's scope over the three cooking slots, after every recipe the scene shows is checked against the
     * book's visible recipes.
     */
    public static ContainerUi.ActionScope actionScope(final JsonObject scene, final Book book) {
        if (scene == null) throw new IllegalArgumentException("Incomplete native cooking program");
        checkRecipes(scene.getAsJsonObject("root"), book.visibleRecipes());
        return ContainerUi.actionScope(scene, CONTAINER_SLOTS);
    }

    private static void checkRecipes(final JsonObject node, final Set<Integer> visible) {
        if (node.has("recipe_id") && !visible.contains(node.get("recipe_id").getAsInt())) {
            throw new IllegalArgumentException("Native cooking scene shows a hidden recipe");
        }
        if (node.has("children")) {
            node.getAsJsonArray("children").forEach(child -> checkRecipes(child.getAsJsonObject(), visible));
        }
    }

    public enum Family {
        FURNACE(0, "furnace.furnace_screen", "furnace.furnace_panel"),
        BLAST_FURNACE(1, "blast_furnace.blast_furnace_screen", "blast_furnace.blast_furnace_panel"),
        SMOKER(2, "smoker.smoker_screen", "smoker.smoker_panel");

        private final int wireId;
        private final String host;
        private final String panel;

        Family(final int wireId, final String host, final String panel) {
            this.wireId = wireId;
            this.host = host;
            this.panel = panel;
        }

        public int wireId() {
            return wireId;
        }

        public static Family fromWireId(final int wireId) {
            for (final Family family : values()) {
                if (family.wireId == wireId) return family;
            }
            throw new IllegalArgumentException("Unsupported native cooking family");
        }
    }

    /**
     * The Java furnace menu's data: burn time left, burn time of the fuel, cooking progress and cooking time.
     */
    public record Progress(int litTime, int litDuration, int cookingProgress, int cookingTotalTime) {
        public Progress {
            if (litTime < 0 || litDuration < 0 || cookingProgress < 0 || cookingTotalTime < 0) {
                throw new IllegalArgumentException("Invalid native cooking progress");
            }
        }

        public List<Integer> data() {
            return List.of(litTime, litDuration, cookingProgress, cookingTotalTime);
        }
    }

    /**
     * evaluation is the translator's availability of the recipe's inputs; presentation holds the values the
     * recipe's entry binds to.
     */
    public record Recipe(int id, String uniqueId, int priority, boolean unlocked, String outputName, int evaluation, Map<String, JsonElement> presentation) {
        public Recipe {
            if (uniqueId == null || outputName == null) throw new IllegalArgumentException("Invalid native cooking recipe");
            presentation = copy(presentation);
        }
    }

    /**
     * The selected recipe by output name and id; -1 selects none.
     */
    public record Selection(String outputName, int recipeId) {
        public Selection {
            if (outputName == null || recipeId < -1) throw new IllegalArgumentException("Invalid native cooking selection");
        }
    }

    /**
     * The recipe book: its layout and tab, the counts each category tab shows, and the catalog in book order with
     * the ids the tab shows.
     */
    public record Book(int layout, boolean forcedRecipeBookLayout, int tab, boolean filtering, int foodCount, int itemCount, int blockCount,
                       String tabLabel, String searchText, Selection selection, List<Recipe> catalog, Set<Integer> visibleRecipes) {
        public Book {
            if (tabLabel == null || searchText == null || selection == null || foodCount < 0 || itemCount < 0 || blockCount < 0) {
                throw new IllegalArgumentException("Invalid native cooking book");
            }
            catalog = List.copyOf(catalog);
            visibleRecipes = Set.copyOf(visibleRecipes);
            final Set<Integer> ids = new HashSet<>();
            for (final Recipe recipe : catalog) {
                if (!ids.add(recipe.id)) throw new IllegalArgumentException("Duplicate native cooking recipe");
            }
            if (!ids.containsAll(visibleRecipes)) throw new IllegalArgumentException("Visible native cooking recipe outside the catalog");
        }
    }

    public record MenuView(int menuId, Family family, ContainerUi.Title title, List<ContainerUi.Slot> slots, Map<String, JsonElement> cursor, Progress progress, Book book) {
        public MenuView {
            if (menuId < 0 || menuId > 255 || family == null || title == null || progress == null || book == null) {
                throw new IllegalArgumentException("Invalid Java cooking menu identity");
            }
            slots = List.copyOf(slots);
            cursor = copy(cursor);
            final Set<Integer> seen = new HashSet<>();
            for (final ContainerUi.Slot slot : slots) seen.add(slot.javaSlot());
            // Exactly the three cooking slots and the 36 player slots, 0 to 38.
            final int size = CONTAINER_SLOTS + 36;
            if (slots.size() != size || seen.size() != size || !seen.stream().allMatch(slot -> slot < size)) {
                throw new IllegalArgumentException("Incomplete Java cooking menu");
            }
        }
    }

    /**
     * Binds the slot collections as ContainerUi does, and the recipes the book's tab shows as recipe_items.
     */
    private static final class Controller implements UiBindings {
        private final Map<String, Collection> collections = new HashMap<>();
        private final Map<String, JsonElement> globals = new HashMap<>();

        private Controller(final MenuView menu) {
            final Map<Integer, ContainerUi.Slot> slots = new HashMap<>();
            menu.slots.forEach(slot -> slots.put(slot.javaSlot(), slot));
            collections.put("container_items", ContainerUi.Controller.collection(slots, 0, CONTAINER_SLOTS));
            collections.put("inventory_items", ContainerUi.Controller.collection(slots, CONTAINER_SLOTS, 27));
            collections.put("hotbar_items", ContainerUi.Controller.collection(slots, CONTAINER_SLOTS + 27, 9));
            final List<Map<String, JsonElement>> recipes = new ArrayList<>();
            for (final Recipe recipe : menu.book.catalog) {
                if (!menu.book.visibleRecipes.contains(recipe.id)) continue;
                final Map<String, JsonElement> values = new HashMap<>(recipe.presentation);
                values.put("#recipe_id", new JsonPrimitive(recipe.id));
                values.put("#collection_index", new JsonPrimitive(recipes.size()));
                recipes.add(values);
            }
            collections.put("recipe_items", new Collection(recipes, Map.of("#collection_total_items", new JsonPrimitive(recipes.size()))));
            globals.put("$container_title", new JsonPrimitive(menu.title.raw()));
            globals.put("$localize_title", new JsonPrimitive(menu.title.localize()));
            globals.put("$thistext", new JsonPrimitive(menu.title.raw()));
            globals.put("$desktop_screen", new JsonPrimitive(true));
            globals.put("$pocket_screen", new JsonPrimitive(false));
            globals.putAll(menu.cursor);
        }

        @Override
        public Map<String, JsonElement> globals() {
            return globals;
        }

        @Override
        public String defaultCollection() {
            return "container_items";
        }

        @Override
        public Collection collection(final String name, final Scope parent) {
            final Collection result = collections.get(name);
            if (result == null) throw new IllegalArgumentException("Unsupported cooking collection " + name);
            return result;
        }

        /**
         * A node in a slot scope names its Java slot, one in the recipe scope its recipe, so the screen can act on
         * them.
         */
        @Override
        public void decorate(final JsonObject emitted, final JsonObject node, final Map<String, JsonElement> values, final Scope scope) {
            // No cooking action exists, so only the ordinary slot actions and the close command are kept.
            ContainerUi.Controller.actions(emitted, values, scope, false);
            if (scope == null) return;
            final Map<String, JsonElement> variables = variables(scope);
            if (variables.containsKey("#recipe_id")) {
                emitted.addProperty("recipe_id", variables.get("#recipe_id").getAsInt());
            } else {
                emitted.addProperty("inventory_slot", variables.get("#item_renderer_data").getAsJsonObject().get("java_slot").getAsInt());
            }
            emitted.addProperty("collection", scope.collection());
            emitted.addProperty("collection_index", scope.index());
        }
    }

    private static Map<String, JsonElement> copy(final Map<String, JsonElement> values) {
        final Map<String, JsonElement> result = new HashMap<>();
        values.forEach((key, value) -> result.put(key, value.deepCopy()));
        return Map.copyOf(result);
    }
}
