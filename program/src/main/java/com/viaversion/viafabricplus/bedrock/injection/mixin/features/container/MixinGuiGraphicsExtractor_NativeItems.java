/*
 * Adds an item opacity value to each GUI graphics object, reached through IBedrockGuiItemOpacity,
 * and passes every item decoration draw to the current screen when that screen is a native
 * container screen. This mixin only stores and returns the opacity.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.container;

import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockGuiItemOpacity;
import com.viaversion.viafabricplus.bedrock.screen.container.BedrockNativeContainerScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives the GUI graphics the item opacity native screens draw with, and tells a native screen the
 * decorations of the slot it is drawing.
 */
@Mixin(GuiGraphicsExtractor.class)
public abstract class MixinGuiGraphicsExtractor_NativeItems implements IBedrockGuiItemOpacity {
    @Unique
    private float viaBedrock$itemOpacity = 1;

    @Override
    public float viaBedrock$getItemOpacity() {
        return this.viaBedrock$itemOpacity;
    }

    @Override
    public void viaBedrock$setItemOpacity(final float opacity) {
        this.viaBedrock$itemOpacity = opacity;
    }

    /**
     * Runs before the decorations are drawn and never cancels, so the native screen only sees the
     * stack and count string while vanilla still draws them.
     */
    @Inject(method = "itemDecorations", at = @At("HEAD"))
    private void viaBedrock$decorations(final Font font, final ItemStack stack, final int x, final int y, final String count, final CallbackInfo ci) {
        // The screen comes from the client, not from the caller, so any decoration drawn while a
        // native screen is current reaches it.
        if (Minecraft.getInstance().gui.screen() instanceof final BedrockNativeContainerScreen screen) {
            screen.nativeDecorations(stack, count);
        }
    }
}
