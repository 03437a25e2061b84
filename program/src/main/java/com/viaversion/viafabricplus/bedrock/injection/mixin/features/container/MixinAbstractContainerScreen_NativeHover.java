/*
 * Sends the container screen's two hover checks to a native screen's own layout. Both injections
 * run at the head and cancel with the native answer, so vanilla's slot-position test never runs
 * for such a screen. Every other screen falls through and runs unchanged.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.container;

import com.viaversion.viafabricplus.bedrock.screen.container.BedrockNativeContainerScreen;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * On a native screen, the slot under the pointer is the one its layout puts there, not the vanilla
 * slot position.
 */
@Mixin(AbstractContainerScreen.class)
public abstract class MixinAbstractContainerScreen_NativeHover {
    /**
     * setReturnValue cancels the method even when the native answer is null, so null means no slot
     * is hovered and vanilla is not consulted.
     */
    @Inject(method = "getHoveredSlot", at = @At("HEAD"), cancellable = true)
    private void viaBedrock$hoveredSlot(final double x, final double y, final CallbackInfoReturnable<Slot> cir) {
        // The cast through Object is needed because the mixin class is not itself a subtype of the
        // native screen at compile time.
        if ((Object) this instanceof final BedrockNativeContainerScreen screen) {
            cir.setReturnValue(screen.nativeHoveredSlot(x, y));
        }
    }

    /**
     * The full descriptor picks only the overload taking a slot and two doubles and returning
     * boolean.
     */
    @Inject(method = "isHovering(Lnet/minecraft/world/inventory/Slot;DD)Z", at = @At("HEAD"), cancellable = true)
    private void viaBedrock$hovering(final Slot slot, final double x, final double y, final CallbackInfoReturnable<Boolean> cir) {
        if ((Object) this instanceof final BedrockNativeContainerScreen screen) {
            cir.setReturnValue(screen.nativeIsHovering(slot, x, y));
        }
    }
}
