package com.viaversion.viafabricplus.bedrock.injection.access;

/**
 * The opacity items are drawn with, which the add-on's mixin puts on the game's GUI graphics.
 */
public interface IBedrockGuiItemOpacity {
    float viaBedrock$getItemOpacity();

    void viaBedrock$setItemOpacity(float opacity);
}
