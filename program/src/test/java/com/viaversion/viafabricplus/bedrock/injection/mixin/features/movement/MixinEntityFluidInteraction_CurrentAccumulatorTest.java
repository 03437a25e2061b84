/*
 * Checks the fluid current mixin's three handlers, each called through Injector on a bare mixin
 * instance and entity. Accumulate takes a current vector, apply pushes the entity with a strength,
 * and reset forgets the sum. The connection counts as Bedrock either through the target version or
 * through accepted input permissions. Both are undone around each test.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.injection.mixin.Injector;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.BedrockProtocolVersion;
import net.draberia.viabedrock.api.model.FluidCurrent;
import net.draberia.viabedrock.api.model.PlayerInputPermissions;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Job 14: on a Bedrock connection the accumulator's currents go to FluidCurrent, which pushes the
 * entity; elsewhere the vanilla accumulator runs.
 */
class MixinEntityFluidInteraction_CurrentAccumulatorTest {
    /**
     * Compared without tolerance after a reset, so any rewrite of the motion, even to the same
     * values, would be caught.
     */
    private static final Vec3 MOTION = new Vec3(0.1, -0.2, 0.3);

    private final MixinEntityFluidInteraction_CurrentAccumulator accumulator = new MixinEntityFluidInteraction_CurrentAccumulator() {
    };
    private final Entity entity = new Entity(null) {
    };

    @BeforeEach
    @AfterEach
    void leave() {
        // Running both before and after each test starts every test off Bedrock with no
        // permissions, and leaves neither behind for the next.
        ViaFabricPlus.api().setTargetVersion(null);
        BedrockInputPermissions.clear();
    }

    @Test
    void onBedrockTheSummedCurrentPushesTheEntity() throws Throwable {
        ViaFabricPlus.api().setTargetVersion(BedrockProtocolVersion.BEDROCK_LATEST);
        // A current of (3, 0, 4) has length 5.
        final CallbackInfo accumulate = this.accumulate(new Vec3(3.0, 0.0, 4.0));
        final CallbackInfo apply = this.apply();

        assertTrue(accumulate.isCancelled());
        assertTrue(apply.isCancelled());
        // The expected push is that current scaled to unit length (3 / 5 = 0.6 and 4 / 5 = 0.8),
        // times the water strength. The tolerance absorbs float rounding.
        assertEquals(0.6 * FluidCurrent.WATER_STRENGTH, this.entity.getDeltaMovement().x, 1.0E-6);
        assertEquals(0.8 * FluidCurrent.WATER_STRENGTH, this.entity.getDeltaMovement().z, 1.0E-6);

        // After a reset there is no current: the motion is not even set again (through floats).
        Injector.call(MixinEntityFluidInteraction_CurrentAccumulator.class, this.accumulator, "resetBedrockCurrent", new CallbackInfo("reset", false));
        this.entity.setDeltaMovement(MOTION.x, MOTION.y, MOTION.z);
        this.apply();
        assertEquals(MOTION, this.entity.getDeltaMovement());
    }

    @Test
    void theVanillaAccumulatorRunsUnlessTheConnectionIsBedrock() throws Throwable {
        // With no target version and no permissions, neither handler cancels, so the vanilla code
        // would run and the entity's motion stays at zero.
        assertFalse(this.accumulate(new Vec3(1.0, 0.0, 0.0)).isCancelled());
        assertFalse(this.apply().isCancelled());
        assertEquals(Vec3.ZERO, this.entity.getDeltaMovement());

        // Input permissions arrive only from a Bedrock server, whatever the target version says.
        BedrockInputPermissions.accept(PlayerInputPermissions.NONE);
        assertTrue(this.accumulate(new Vec3(1.0, 0.0, 0.0)).isCancelled());
        // Clearing the permissions returns to the vanilla path.
        BedrockInputPermissions.clear();
        assertFalse(this.accumulate(new Vec3(1.0, 0.0, 0.0)).isCancelled());
    }

    private CallbackInfo accumulate(final Vec3 current) throws Throwable {
        // Cancellable, so the caller can see whether the handler stopped the vanilla accumulation.
        final CallbackInfo callback = new CallbackInfo("accumulate", true);
        Injector.call(MixinEntityFluidInteraction_CurrentAccumulator.class, this.accumulator, "accumulateBedrockCurrent", current, callback);
        return callback;
    }

    private CallbackInfo apply() throws Throwable {
        final CallbackInfo callback = new CallbackInfo("applyTo", true);
        // The water strength is widened to double to match the handler's parameter.
        Injector.call(MixinEntityFluidInteraction_CurrentAccumulator.class, this.accumulator, "applyBedrockCurrent", this.entity, (double) FluidCurrent.WATER_STRENGTH, callback);
        return callback;
    }
}
