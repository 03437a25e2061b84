/*
 * Tests two piston mixin handlers, called through Injector with hand-made callbacks. With the
 * Bedrock target set, the moving-block handler fills in a PistonMovingBlockEntity at the given
 * position when vanilla returned none and keeps a value vanilla made; the entity-moving handler
 * cancels on a client level and not on a server one. With no target set, the block entity stays
 * null and nothing is cancelled.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.injection.mixin.Injector;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.draberia.viabedrock.api.BedrockProtocolVersion;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Job 15: on a Bedrock connection a moving piston block gets its block entity, and the client's own
 * piston pushes no entities; elsewhere vanilla decides.
 */
class BedrockPistonMixinsTest {
    /**
     * A fixed position and one moving block entity are shared by every call, so the position the
     * created entity reports can be compared with it.
     */
    private static final BlockPos POSITION = new BlockPos(1, 64, -3);
    private static final PistonMovingBlockEntity PISTON = new PistonMovingBlockEntity(POSITION, new BlockState(false, false));
    /**
     * A level that reports itself as server side and has no entities, to show the cancel happens
     * only on the client side.
     */
    private static final Level SERVER_LEVEL = new Level() {
        @Override
        public Entity getEntity(final int id) {
            return null;
        }

        @Override
        public boolean isClientSide() {
            return false;
        }
    };

    /**
     * Running before and after each test clears the target version and the input permissions, so
     * no test sees another's state.
     */
    @BeforeEach
    @AfterEach
    void leave() {
        ViaFabricPlus.api().setTargetVersion(null);
        BedrockInputPermissions.clear();
    }

    @Test
    void onBedrockTheMovingBlockHasItsEntityAndOnlyTheClientPushesNothing() throws Throwable {
        ViaFabricPlus.api().setTargetVersion(BedrockProtocolVersion.BEDROCK_LATEST);
        // A null preset stands for vanilla having made nothing, so any value afterwards came from
        // the handler.
        final CallbackInfoReturnable<BlockEntity> created = newBlockEntity(null);
        assertInstanceOf(PistonMovingBlockEntity.class, created.getReturnValue());
        assertEquals(POSITION, created.getReturnValue().getBlockPos());
        // A value vanilla made stays.
        assertSame(PISTON, newBlockEntity(PISTON).getReturnValue());

        // On a client level the push is cancelled; on the server-side level it goes ahead.
        assertTrue(moveEntities(new ClientLevel()).isCancelled());
        assertFalse(moveEntities(SERVER_LEVEL).isCancelled());
    }

    @Test
    void offBedrockVanillaDecides() throws Throwable {
        // With no target version set, the handler leaves the null return in place and the client
        // level's push is not cancelled.
        assertNull(newBlockEntity(null).getReturnValue());
        assertFalse(moveEntities(new ClientLevel()).isCancelled());
    }

    private static CallbackInfoReturnable<BlockEntity> newBlockEntity(final BlockEntity vanilla) throws Throwable {
        // Cancellable, with the vanilla value preset as the return value the handler sees and may
        // replace.
        final CallbackInfoReturnable<BlockEntity> callback = new CallbackInfoReturnable<>("newBlockEntity", true, vanilla);
        // An empty anonymous subclass serves as the instance for this non-static handler.
        Injector.call(MixinBedrockMovingPistonBlock.class, new MixinBedrockMovingPistonBlock() {
        }, "createNativeMovingBlock", POSITION, PISTON.getBlockState(), callback);
        return callback;
    }

    private static CallbackInfo moveEntities(final Level level) throws Throwable {
        final CallbackInfo callback = new CallbackInfo("moveCollidedEntities", true);
        // A null instance, since this handler is called as a static one; the arguments follow the
        // handler's parameter order.
        Injector.call(MixinBedrockPistonMovingBlockEntity.class, null, "keepNativeActorMotion", level, POSITION, 0.5F, PISTON, callback);
        return callback;
    }
}
