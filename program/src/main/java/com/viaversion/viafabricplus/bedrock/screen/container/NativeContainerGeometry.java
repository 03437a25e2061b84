/*
 * Builds the clickable slot map of a native container screen from laid-out UI draws. The
 * constructor walks every draw once and checks each button's mappings against the actions its node
 * declares. It records every slot index any node names, and keeps only the visible ones as hit
 * regions sorted front to back. hovered and contains answer pointer queries from those regions.
 * requireAuthoredCoverage and requireComplete check the full set of named slots, visible or not,
 * and throw if any are missing.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiLayout;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiPresentation;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class NativeContainerGeometry {
    private final List<SlotRegion> slots;
    /**
     * Holds every slot named by a node with both inventory properties, including hidden ones, so
     * coverage checks do not depend on visibility.
     */
    private final Set<Integer> registered = new HashSet<>();

    NativeContainerGeometry(List<NativeUiPresentation.Draw> draws, int slotCount) {
        final List<SlotRegion> regions = new ArrayList<>();
        for (var draw : draws) {
            final NativeUiLayout.Box box = draw.box();
            final NativeUiScene.Node node = box.node();
            validateActions(node);
            // A node needs both inventory_actions and inventory_slot to count as a slot; the
            // validation above still runs for every node first.
            if (!node.properties().has("inventory_actions") || !node.properties().has("inventory_slot")) {
                continue;
            }
            final int slot = node.properties().get("inventory_slot").getAsInt();
            // Out-of-range indices abort construction; with slotCount 9, slot 9 throws.
            if (slot < 0 || slot >= slotCount) {
                throw new IllegalArgumentException("Invalid native inventory slot");
            }
            registered.add(slot);
            // Only draws that are enabled, not fully transparent and with a non-empty visible area
            // become hit regions.
            if (draw.enabled() && draw.alpha() > 0.0F && box.visibleBounds().width() > 0.0F
                && box.visibleBounds().height() > 0.0F) {
                regions.add(new SlotRegion(slot, box.bounds(), box.clip(), box.layer()));
            }
        }
        // Sorted by layer, highest first, so a region at layer 5 is tested before one at layer 2
        // when both cover the pointer.
        regions.sort(Comparator.comparingDouble(SlotRegion::layer).reversed());
        slots = List.copyOf(regions);
    }

    private static void validateActions(NativeUiScene.Node node) {
        // Only buttons with button_mappings are checked; every other node passes unchanged.
        if (!node.type().equals("button") || !node.properties().has("button_mappings")) return;
        Set<String> supported = new HashSet<>();
        if (node.properties().has("inventory_actions")) {
            for (JsonElement action : node.properties().getAsJsonArray("inventory_actions")) {
                supported.add(action.getAsJsonObject().get("to_button_id").getAsString());
            }
        }
        // A close command also permits the two menu exit ids.
        if (node.string("inventory_command", "").equals("close")) {
            supported.add("button.menu_exit");
            supported.add("button.try_menu_exit");
        }
        for (JsonElement element : node.properties().getAsJsonArray("button_mappings")) {
            JsonObject mapping = element.getAsJsonObject();
            JsonElement ignored = mapping.get("ignored");
            // Mappings explicitly marked ignored with boolean true are skipped; any other ignored
            // value is still checked.
            if (ignored != null && ignored.isJsonPrimitive() && ignored.getAsJsonPrimitive().isBoolean()
                && ignored.getAsBoolean()) continue;
            JsonElement action = mapping.get("to_button_id");
            // Empty or missing target ids are allowed; any other id must be one the node declares.
            if (action != null && !action.getAsString().isEmpty() && !supported.contains(action.getAsString())) {
                throw new IllegalArgumentException("Unsupported native inventory button action");
            }
        }
    }

    /**
     * Returns the slot of the frontmost region under the point, or -1 when none matches.
     */
    int hovered(double x, double y) {
        for (SlotRegion region : slots) {
            if (region.contains(x, y)) {
                return region.slot;
            }
        }
        return -1;
    }

    boolean contains(int slot, double x, double y) {
        for (SlotRegion region : slots) {
            if (region.slot == slot && region.contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Throws on an empty set, on any index outside 0 to slotCount-1, and on any index no node
     * names.
     */
    void requireAuthoredCoverage(Set<Integer> requiredSlots, int slotCount) {
        if (requiredSlots.isEmpty()) {
            throw new IllegalArgumentException("Native inventory has no actionable slots");
        }
        for (int slot : requiredSlots) {
            if (slot < 0 || slot >= slotCount) {
                throw new IllegalArgumentException("Invalid authored inventory slot");
            }
            if (!registered.contains(slot)) {
                throw new IllegalArgumentException("Native inventory has an inaccessible authored slot");
            }
        }
    }

    /**
     * Every index from 0 to slotCount-1 must be named; slotCount 0 passes.
     */
    void requireComplete(int slotCount) {
        for (int slot = 0; slot < slotCount; slot++) {
            if (!registered.contains(slot)) {
                throw new IllegalArgumentException("Native inventory has inaccessible slots");
            }
        }
    }

    record SlotRegion(int slot, NativeUiLayout.Rect bounds, NativeUiLayout.Rect clip, float layer) {
        boolean contains(double x, double y) {
            // A hit must lie inside both the box and its clip rectangle.
            return bounds.intersect(clip).contains(x, y);
        }
    }
}
