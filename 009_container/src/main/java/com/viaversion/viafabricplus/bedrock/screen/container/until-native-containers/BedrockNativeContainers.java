/*
 * Interim: what BedrockPlayerInventory needs of BedrockNativeContainers until the native container issue takes the
 * first-commit copy (../BedrockNativeContainers.java, still out of the build) into the build; then this file goes.
 * It stands in a folder of its own only so that the exclude of that copy's path in program/pom.xml misses it.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.world.inventory.AbstractContainerMenu;

public final class BedrockNativeContainers {

    private BedrockNativeContainers() {
    }

    public static void register() {
        BedrockNativeCooking.register();
        BedrockPlayerInventory.register();
    }

    /**
     * True while a native screen replaces the vanilla screen over the same menu; no native screen is in the build
     * yet, so no menu is being replaced.
     */
    public static boolean replacing(final AbstractContainerMenu menu) {
        return false;
    }
}
