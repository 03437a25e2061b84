/*
 * Keeps the movement effects of each entity, one per effect type, measured against a local frame
 * counter that completeFrame advances. accept stores effects from messages but lets a local
 * prediction stand until the incoming effect reaches the predicted frame or plainly disagrees with
 * it. predictGeyserBoost inserts such a prediction for the next frame. The has queries test
 * activity at the last completed frame. clear resets the counter to -1, so the next completeFrame
 * returns 0.
 */
package net.draberia.viabedrock.api.model;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntPredicate;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.MovementEffectType;

public final class MovementEffectTimeline {

    /**
     * -1 means no frame has been completed yet.
     */
    private long completedFrame = -1L;
    private final Map<Integer, Map<MovementEffectType, EffectState>> effects = new HashMap<>();

    public long completeFrame() {
        return ++this.completedFrame;
    }

    public void accept(final MovementEffect effect) {
        final MovementEffectType type = MovementEffectType.getByValue(effect.type());
        // Effect types with no known MovementEffectType are dropped.
        if (type == null) return;
        final Map<MovementEffectType, EffectState> actorEffects = this.effects.computeIfAbsent(effect.entityId(), ignored -> new EnumMap<>(MovementEffectType.class));
        final EffectState previous = actorEffects.get(type);
        // Received states carry predictedFrame -1, which marks them as not predicted.
        final EffectState incoming = new EffectState(effect, -1L);
        final boolean knownIncomingState = effect.hasTiming();
        // Forced when the incoming effect has known timing and its active state at the current
        // frame differs from the stored one.
        final boolean forced = previous != null && knownIncomingState && previous.activeAt(this.completedFrame) != incoming.activeAt(this.completedFrame);
        // Since && binds tighter than ||, the input-frame test also needs serverTick not before
        // inputTick. An active prediction survives only when none of these hold.
        if (previous == null || previous.predictedFrame() < 0 || !previous.activeAt(this.completedFrame) || effect.clientFrame() >= previous.predictedFrame() || effect.inputFrame() >= previous.predictedFrame() && Long.compareUnsigned(effect.serverTick(), effect.inputTick()) >= 0 || forced) {
            actorEffects.put(type, incoming);
        }
    }

    public boolean hasGlideBoost(final int entityId) {
        return hasEffect(entityId, MovementEffectType.GLIDE_BOOST);
    }

    public boolean hasDolphinBoost(final int entityId) {
        return hasEffect(entityId, MovementEffectType.DOLPHIN_BOOST);
    }

    public boolean hasGeyserBoost(final int entityId) {
        return hasEffect(entityId, MovementEffectType.GEYSER_BOOST);
    }

    public void predictGeyserBoost(final int entityId) {
        final MovementEffectType type = MovementEffectType.GEYSER_BOOST;
        final Map<MovementEffectType, EffectState> actorEffects = this.effects.computeIfAbsent(entityId, ignored -> new EnumMap<>(MovementEffectType.class));
        final EffectState state = actorEffects.get(type);
        final MovementEffect previous = state == null ? null : state.effect();
        // A prediction covers the frame after the last completed one.
        final long frame = this.completedFrame + 1;
        // An active geyser state that is unbounded or has more than 100 frames left is kept.
        // Example: 40 frames left, so it is replaced with a fresh 100.
        if (state != null && state.activeAt(this.completedFrame) && (state.remainingAt(this.completedFrame) == -1 || state.remainingAt(this.completedFrame) > 100)) return;
        // inputFrame -1 makes remainingAt count from clientFrame, and serverTick is carried over
        // from the previous effect when there is one.
        actorEffects.put(type, new EffectState(new MovementEffect(entityId, type.getValue(), 100, previous == null ? 0L : previous.serverTick(), frame, 0L, -1L), frame));
    }

    private boolean hasEffect(final int entityId, final MovementEffectType type) {
        final Map<MovementEffectType, EffectState> actorEffects = this.effects.get(entityId);
        final EffectState state = actorEffects == null ? null : actorEffects.get(type);
        return state != null && state.activeAt(this.completedFrame);
    }

    public void retainEntities(final IntPredicate present) {
        // Removing through the keySet view deletes whole entities from the map.
        this.effects.keySet().removeIf(id -> !present.test(id));
    }

    public void clear() {
        this.effects.clear();
        this.completedFrame = -1L;
    }

    private record EffectState(MovementEffect effect, long predictedFrame) {
        private int remainingAt(long completedFrame) {
            // Predicted states are measured at their own frame, completedFrame + 1, so a
            // prediction made at frame 5 while completedFrame is 4 counts as active at once. Other
            // states use completedFrame, clamped to 0 before any frame completes.
            final long frame = predictedFrame < 0 ? Math.max(0, completedFrame) : completedFrame + 1;
            return effect.remainingAt(frame);
        }

        private boolean activeAt(final long completedFrame) {
            final int remaining = remainingAt(completedFrame);
            return remaining == -1 || remaining > 0;
        }
    }
}
