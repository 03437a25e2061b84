package com.viaversion.viafabricplus.bedrock.creative;

import com.viaversion.viaversion.api.minecraft.item.Item;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;

/**
 * Turns the translator's Java items into the game's stacks.
 */
public final class BedrockCreativeCatalog {

    private BedrockCreativeCatalog() {
    }

    /**
     * The item's numeric id is its id in the client's item registry, as the translator wrote it; an empty item is
     * the empty stack.
     */
    public static ItemStack toNative(final Item item, final RegistryAccess registryAccess) {
        return item.isEmpty() ? ItemStack.EMPTY : new ItemStack(item.identifier(), item.amount());
    }
}
