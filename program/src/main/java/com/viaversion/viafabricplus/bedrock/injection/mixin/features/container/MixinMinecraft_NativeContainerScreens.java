package com.viaversion.viafabricplus.bedrock.injection.mixin.features.container;

import com.viaversion.viafabricplus.bedrock.screen.container.BedrockNativeContainers;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A screen change tells the native containers a screen was installed: a native screen gets the
 * pointer at once, and the player inventory bridge sees its screen come and go.
 */
@Mixin(Minecraft.class)
public abstract class MixinMinecraft_NativeContainerScreens {
    @Inject(method = {"setScreen", "setScreenAndShow"}, at = @At("TAIL"))
    private void viaBedrock$screenInstalled(final Screen screen, final CallbackInfo ci) {
        BedrockNativeContainers.screenInstalled(screen);
        BedrockNativeContainers.playerScreenInstalled();
    }
}
