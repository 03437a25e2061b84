package net.draberia.viabedrock.api.model;

/**
 * Latches the first non-zero equipped enchantment level until it drops to zero.
 */
public final class SwiftSneakState {

    private int level;

    public void update(final int equippedLevel) {
        // Zero or negative resets the latch. A different non-zero level is ignored until that
        // reset.
        if (equippedLevel <= 0) {
            this.level = 0;
        } else if (this.level == 0) {
            this.level = equippedLevel;
        }
    }

    public int level() {
        return this.level;
    }
}
