package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockGuiItemOpacity;

/**
 * Draws items with a box's opacity on top of the opacity already set, and restores it after.
 */
final class NativeInventoryItemOpacity {
    private NativeInventoryItemOpacity() {
    }

    static void extract(final IBedrockGuiItemOpacity graphics, final float alpha, final Runnable draw) {
        final float previous = graphics.viaBedrock$getItemOpacity();
        graphics.viaBedrock$setItemOpacity(previous * Math.clamp(alpha, 0F, 1F));
        try {
            draw.run();
        } finally {
            graphics.viaBedrock$setItemOpacity(previous);
        }
    }
}
