/*
 * On a Bedrock connection, makes the moving-piston block always have a block entity.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.block;

import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.piston.MovingPistonBlock;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MovingPistonBlock.class)
public abstract class MixinBedrockMovingPistonBlock {
    @Inject(method = "newBlockEntity", at = @At("RETURN"), cancellable = true)
    private void createNativeMovingBlock(final BlockPos position, final BlockState state, final CallbackInfoReturnable<BlockEntity> cir) {
        // The result is replaced only when vanilla returned null on a Bedrock connection; a
        // PistonMovingBlockEntity built from the same position and state is then used, and any
        // other result is left as it is.
        if (cir.getReturnValue() == null && BedrockInputPermissions.isBedrockConnection()) {
            cir.setReturnValue(new PistonMovingBlockEntity(position, state));
        }
    }
}
