package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The node tree of a resolved container scene (ContainerUi's "root"), as the native screen lays it
 * out and draws it. Nodes are told apart by identity; their path names a node across refreshes.
 */
public record NativeUiScene(Node root) {
    private static final int MAX_DEPTH = 64;

    /**
     * A custom node must name one of the given renderers, or the scene is refused.
     */
    public static NativeUiScene parse(final String json, final Set<String> renderers) {
        final JsonElement scene = JsonParser.parseString(json);
        if (!scene.isJsonObject() || !scene.getAsJsonObject().has("root") || !scene.getAsJsonObject().get("root").isJsonObject()) {
            throw new IllegalArgumentException("Native UI scene has no root");
        }
        return new NativeUiScene(node(scene.getAsJsonObject().getAsJsonObject("root"), renderers, 0));
    }

    private static Node node(final JsonObject source, final Set<String> renderers, final int depth) {
        if (depth > MAX_DEPTH) {
            throw new IllegalArgumentException("Native UI scene nests too deep");
        }
        final JsonObject properties = source.deepCopy();
        final JsonElement children = properties.remove("children");
        final List<Node> nodes = new ArrayList<>();
        if (children != null && children.isJsonArray()) {
            for (final JsonElement child : children.getAsJsonArray()) {
                nodes.add(node(child.getAsJsonObject(), renderers, depth + 1));
            }
        }
        final Node node = new Node(string(properties, "name", ""), string(properties, "type", "panel"), properties, List.copyOf(nodes), action(properties));
        if (node.type().equals("custom") && !renderers.contains(node.string("renderer", ""))) {
            throw new IllegalArgumentException("Unsupported native UI renderer " + node.string("renderer", ""));
        }
        return node;
    }

    /**
     * The first inventory action the node maps a button to, or "".
     */
    private static String action(final JsonObject properties) {
        if (properties.get("inventory_actions") instanceof final JsonArray actions && !actions.isEmpty()) {
            return string(actions.get(0).getAsJsonObject(), "to_button_id", "");
        }
        return "";
    }

    private static String string(final JsonObject object, final String key, final String fallback) {
        final JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : fallback;
    }

    /**
     * Every node's path from the root: child indices and names, so the same control keeps its key
     * when a refresh rebuilds the tree.
     */
    public static Map<Node, String> paths(final Node root) {
        final Map<Node, String> paths = new IdentityHashMap<>();
        paths(root, root.name(), paths);
        return paths;
    }

    private static void paths(final Node node, final String path, final Map<Node, String> paths) {
        paths.put(node, path);
        for (int index = 0; index < node.children().size(); index++) {
            paths(node.children().get(index), path + "/" + index + ":" + node.children().get(index).name(), paths);
        }
    }

    public record Node(String name, String type, JsonObject properties, List<Node> children, String action) {
        public String string(final String key, final String fallback) {
            return NativeUiScene.string(this.properties, key, fallback);
        }

        /**
         * A boolean property; anything else reads as the fallback.
         */
        public boolean flag(final String key, final boolean fallback) {
            final JsonElement value = this.properties.get(key);
            return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean() ? value.getAsBoolean() : fallback;
        }

        public float number(final String key, final float fallback) {
            final JsonElement value = this.properties.get(key);
            return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber() ? value.getAsFloat() : fallback;
        }

        @Override
        public boolean equals(final Object other) {
            return this == other;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(this);
        }
    }
}
