package net.draberia.viabedrock.api.model;

import java.util.List;
import java.util.UUID;

/**
 * A server-driven animation: one command played on every listed actor.
 */
public record NativeAnimationMessage(Command command, List<Target> targets) {

    public NativeAnimationMessage {
        targets = List.copyOf(targets);
    }

    /**
     * Plays {@code animation} on {@code controller} until {@code stopExpression} holds, then moves
     * to {@code nextState}, blending out over {@code blendOutTime} seconds.
     */
    public record Command(String controller, String animation, String nextState, String stopExpression, float blendOutTime) {
    }

    /**
     * One actor in one of its lives; a target for another life is skipped.
     */
    public record Target(UUID uuid, UUID lifetime, boolean localPlayer) {
    }
}
