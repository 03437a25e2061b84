/*
 * Checks how PlayerInputPermissions masks an input bit set. With no locks, every bit passes, and a
 * movement lock clears them all. A lateral-plus-jump lock leaves only sneak and sprint. The sneak
 * bit is governed by the sneak lock or by the dismount lock, depending on filterInput's boolean
 * argument.
 */
package net.draberia.viabedrock.api.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PlayerInputPermissionsTest {

    /**
     * 0x7F sets the seven low bits, 127 in decimal, standing for every input pressed at once.
     */
    private static final int ALL = 0x7F;

    @Test
    void noLocksPassEveryKeyAndMovementLockHoldsThemAll() {
        assertEquals(ALL, PlayerInputPermissions.NONE.filterInput(ALL, false));
        assertEquals(0, new PlayerInputPermissions(PlayerInputPermissions.MOVEMENT).filterInput(ALL, true));
    }

    @Test
    void lateralLockClearsTheFourDirections() {
        final PlayerInputPermissions lateral = new PlayerInputPermissions(PlayerInputPermissions.LATERAL_MOVEMENT | PlayerInputPermissions.JUMP);
        assertEquals(PlayerInput.SNEAK | PlayerInput.SPRINT, lateral.filterInput(ALL, false));
    }

    @Test
    void passengerSneakFollowsTheDismountLock() {
        final PlayerInputPermissions sneak = new PlayerInputPermissions(PlayerInputPermissions.SNEAK);
        assertEquals(0, sneak.filterInput(PlayerInput.SNEAK, false));
        assertEquals(PlayerInput.SNEAK, sneak.filterInput(PlayerInput.SNEAK, true));
        final PlayerInputPermissions dismount = new PlayerInputPermissions(PlayerInputPermissions.DISMOUNT);
        assertEquals(0, dismount.filterInput(PlayerInput.SNEAK, true));
        assertEquals(PlayerInput.SNEAK, dismount.filterInput(PlayerInput.SNEAK, false));
    }
}
