package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardInput.class)
public abstract class MixinKeyboardInput extends ClientInput {

    /**
     * On a Bedrock connection the keys read this tick go to the server as they are, then the
     * server's locks hold back what they lock and the movement follows the keys that are left.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void filterBedrockInput(final CallbackInfo ci) {
        if (!BedrockInputPermissions.isBedrockConnection()) return;
        final LocalPlayer player = Minecraft.getInstance().player;
        BedrockInputPermissions.capture(this.keyPresses);
        this.keyPresses = BedrockInputPermissions.filter(this.keyPresses, player != null && player.isPassenger());
        this.moveVector = BedrockInputPermissions.movement(this.keyPresses);
    }
}
