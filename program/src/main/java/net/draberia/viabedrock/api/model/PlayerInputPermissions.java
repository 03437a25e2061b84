package net.draberia.viabedrock.api.model;

/**
 * The input locks the server puts on the player, as Bedrock's client input lock bits.
 */
public record PlayerInputPermissions(int locks) {

    public static final int MOVEMENT = 1 << 2;
    public static final int LATERAL_MOVEMENT = 1 << 4;
    public static final int SNEAK = 1 << 5;
    public static final int JUMP = 1 << 6;
    public static final int DISMOUNT = 1 << 8;
    public static final int MOVE_FORWARD = 1 << 9;
    public static final int MOVE_BACKWARD = 1 << 10;
    public static final int MOVE_LEFT = 1 << 11;
    public static final int MOVE_RIGHT = 1 << 12;

    /**
     * Nothing locked: every input passes.
     */
    public static final PlayerInputPermissions NONE = new PlayerInputPermissions(0);

    /**
     * Clears the {@link PlayerInput} bits that a lock holds back. A locked movement holds back every
     * key. A passenger's sneak is its dismount, so the dismount lock governs it instead of the sneak
     * lock.
     */
    public int filterInput(final int flags, final boolean passenger) {
        if (this.locked(MOVEMENT)) return 0;
        int filtered = flags;
        if (this.locked(LATERAL_MOVEMENT)) {
            filtered &= ~(PlayerInput.FORWARD | PlayerInput.BACKWARD | PlayerInput.LEFT | PlayerInput.RIGHT);
        }
        if (this.locked(MOVE_FORWARD)) filtered &= ~PlayerInput.FORWARD;
        if (this.locked(MOVE_BACKWARD)) filtered &= ~PlayerInput.BACKWARD;
        if (this.locked(MOVE_LEFT)) filtered &= ~PlayerInput.LEFT;
        if (this.locked(MOVE_RIGHT)) filtered &= ~PlayerInput.RIGHT;
        if (this.locked(JUMP)) filtered &= ~PlayerInput.JUMP;
        if (this.locked(passenger ? DISMOUNT : SNEAK)) filtered &= ~PlayerInput.SNEAK;
        return filtered;
    }

    private boolean locked(final int lock) {
        return (this.locks & lock) != 0;
    }
}
