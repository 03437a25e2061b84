package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The live side of a JSON UI resolution: the values and collections a screen binds to, and a hook
 * that decorates each emitted node for the screen that draws it.
 */
public interface UiBindings {

    Map<String, JsonElement> globals();

    /**
     * Used where a grid or collection control names no collection.
     */
    String defaultCollection();

    Collection collection(String name, Scope parent);

    /**
     * The values of one collection entry, or none outside a scope.
     */
    default Map<String, JsonElement> variables(final Scope scope) {
        // Scope variables come from the scoped collection entry. Outside a scope there are
        // none.
        return scope == null ? Map.of() : collection(scope.collection(), scope.parent()).entries().get(scope.index());
    }

    /**
     * The values a binding without a source control reads in the given scope.
     */
    default Map<String, JsonElement> bindings(final Scope scope) {
        final Map<String, JsonElement> values = new HashMap<>(globals());
        // Scope variables override globals with the same name.
        values.putAll(variables(scope));
        return values;
    }

    /**
     * Picks the control id of a factory-type control; the container and cooking screens have none.
     */
    default String factoryKey() {
        return "";
    }

    void decorate(JsonObject emitted, JsonObject node, Map<String, JsonElement> values, Scope scope);

    /**
     * One entry of a collection, nested in the entry of its parent collection, if any.
     */
    record Scope(String collection, int index, Scope parent) {
    }

    /**
     * The entries' values, and details that describe the collection as a whole.
     */
    record Collection(List<Map<String, JsonElement>> entries, Map<String, JsonElement> details) {
    }
}
