package net.draberia.viabedrock.api.model;

/**
 * Eases the rendered camera from the pose it showed when a transition began toward the current target. The rendering
 * mode is always the target's.
 */
public final class CameraPoseTimeline {
    private CameraPose from;
    private float duration;
    private CameraEase ease = CameraEase.LINEAR;
    private float time;

    public void begin(final CameraPose from, final float duration, final CameraEase ease) {
        this.from = from;
        this.duration = duration;
        this.ease = ease;
        this.time = 0.0F;
    }

    /**
     * Moves the transition on by delta seconds and returns the pose to render. follow, when given, is a camera that
     * moves by itself (a follow camera) and stands in for the target.
     */
    public CameraPose advance(final float delta, final CameraPose target, final CameraPose follow) {
        final CameraPose goal = follow != null ? follow : target;
        this.time += delta;
        // A zero or negative duration, or a finished one, lands on the goal.
        if (this.from == null || this.duration <= 0.0F || this.time >= this.duration) {
            return goal;
        }
        final float t = this.ease.apply(this.time / this.duration);
        return new CameraPose(
            this.from.position().lerp(goal.position(), t),
            this.from.orientation().slerp(goal.orientation(), t),
            this.from.fov() + (goal.fov() - this.from.fov()) * t,
            goal.renderingMode()
        );
    }
}
