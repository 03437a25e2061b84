/*
 * Stand-in for the game's DataComponents: the item data components the add-on reads.
 */
package net.minecraft.core.component;

import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>("minecraft:custom_data");
    public static final DataComponentType<List<ItemStack>> BUNDLE_CONTENTS = new DataComponentType<>("minecraft:bundle_contents");

    private DataComponents() {
    }
}
