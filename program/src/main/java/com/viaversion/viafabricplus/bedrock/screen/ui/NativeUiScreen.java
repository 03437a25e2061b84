package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;

/**
 * A screen that draws a native UI scene.
 */
public interface NativeUiScreen {
    /**
     * The whole GUI-scaled window, one native unit a GUI unit.
     */
    default NativeUiViewport nativeViewport() {
        final Window window = Minecraft.getInstance().getWindow();
        return new NativeUiViewport(window.getGuiScaledWidth(), window.getGuiScaledHeight(), 1);
    }
}
