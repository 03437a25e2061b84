/*
 * Sealed contract for the cooking and the generic container presentations. resolve turns live menu
 * state into a Frame, and revision rises on each change so a screen knows when to redraw.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;

sealed interface NativeInventoryPresentation permits NativeCookingPresentation, NativeContainerPresentation {

    Frame resolve(
            int menuId,
            String title,
            List<ContainerUi.Slot> slots,
            Map<String, JsonElement> cursor,
            Boolean showTags
    );

    long revision();

    record Frame(JsonObject scene, int containerSlots, Map<Integer, ItemStack> recipes) {
        public Frame {
            // A null scene or a negative slot count is rejected. Map.copyOf makes the recipes map
            // unmodifiable and throws on a null map, key or value.
            if (scene == null || containerSlots < 0) throw new IllegalArgumentException("Invalid native inventory frame");
            recipes = Map.copyOf(recipes);
        }
    }
}
