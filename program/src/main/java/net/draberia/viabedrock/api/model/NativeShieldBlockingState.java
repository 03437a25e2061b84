package net.draberia.viabedrock.api.model;

import java.util.Set;

import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorFlags;

/**
 * The shield raise of one remote player. The game animates the local player's own shield, so that
 * state stays EMPTY.
 *
 * @param since the tick on which the actor was first seen blocking, or -1 while it is not
 */
public record NativeShieldBlockingState(long since) {

    public static final NativeShieldBlockingState EMPTY = new NativeShieldBlockingState(-1L);
    /**
     * Ticks the shield takes to come up.
     */
    public static final int RAISE_TICKS = 5;

    public NativeShieldBlockingState advance(final Set<ActorFlags> flags, final long tick, final boolean localPlayer) {
        if (localPlayer || !flags.contains(ActorFlags.BLOCKING)) return EMPTY;
        // The start tick is kept while blocking goes on, so the raise runs once.
        return this.since < 0 ? new NativeShieldBlockingState(tick) : this;
    }

    /**
     * How far the shield still is from its raised pose: 1 on the tick blocking began, falling to 0
     * over RAISE_TICKS, and 0 when not blocking.
     */
    public float bob(final boolean blocking, final long tick, final float frameAlpha) {
        if (!blocking || this.since < 0) return 0F;
        final float raised = (tick - this.since + frameAlpha) / RAISE_TICKS;
        return Math.max(0F, 1F - raised);
    }
}
