package net.draberia.viabedrock.api.model;

/**
 * Returns the previous tick's sneaking input scale while computing the next one.
 */
public final class SneakingInputState {

    private final SwiftSneakState swiftSneak = new SwiftSneakState();
    /**
     * The first advance returns 0.3, since no posture has been seen yet.
     */
    private float scale = 0.3F;

    public float advance(final PlayerPosture posture, final int equippedLevel) {
        this.swiftSneak.update(equippedLevel);
        // The returned value lags one tick behind the posture and level just given.
        final float inputScale = this.scale;
        this.scale = posture.sneakingInputScale(this.swiftSneak.level());
        return inputScale;
    }
}
