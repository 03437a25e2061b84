package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.viaversion.viafabricplus.bedrock.input.BedrockPlayerCorrections;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class MixinClientPacketListener {

    /**
     * After the game has moved the player for the server's teleport, the correction sent for that
     * teleport sets the player's ground state.
     */
    @Inject(method = "handleMovePlayer", at = @At("TAIL"))
    private void applyPlayerCorrection(final ClientboundPlayerPositionPacket packet, final CallbackInfo ci) {
        BedrockPlayerCorrections.apply(Minecraft.getInstance().player, packet.id());
    }
}
