/*
 * Stops the client from pushing entities along with moving pistons while connected to Bedrock.
 * Both the collided-entity and stuck-entity movement steps are cut off before they start.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.block;

import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PistonMovingBlockEntity.class)
public abstract class MixinBedrockPistonMovingBlockEntity {

    @Inject(method = {"moveCollidedEntities", "moveStuckEntities"}, at = @At("HEAD"), cancellable = true)
    private static void keepNativeActorMotion(
        final Level level,
        final BlockPos position,
        final float progress,
        final PistonMovingBlockEntity piston,
        final CallbackInfo ci
    ) {
        // Only the client-side level on a Bedrock connection skips these steps; a server level, or
        // any other connection, runs the vanilla movement unchanged.
        if (level.isClientSide() && BedrockInputPermissions.isBedrockConnection()) {
            ci.cancel();
        }
    }
}
