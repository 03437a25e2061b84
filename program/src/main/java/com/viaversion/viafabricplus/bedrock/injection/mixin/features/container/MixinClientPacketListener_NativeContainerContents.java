/*
 * Lets the native containers react to each full container contents packet. The hook runs at TAIL,
 * so the menu already holds the new items when contents is called with this listener and the
 * packet's container id.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.container;

import com.viaversion.viafabricplus.bedrock.screen.container.BedrockNativeContainers;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Once a menu's contents arrived, a native presentation held for them may be shown.
 */
@Mixin(ClientPacketListener.class)
public abstract class MixinClientPacketListener_NativeContainerContents {
    @Inject(method = "handleContainerContent", at = @At("TAIL"))
    private void viaBedrock$contents(final ClientboundContainerSetContentPacket packet, final CallbackInfo ci) {
        // Casting this through Object gives the target listener instance, which the mixin type
        // cannot be cast to directly.
        BedrockNativeContainers.contents((ClientPacketListener) (Object) this, packet.containerId());
    }
}
