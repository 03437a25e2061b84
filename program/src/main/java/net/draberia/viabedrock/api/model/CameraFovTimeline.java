package net.draberia.viabedrock.api.model;

/**
 * The current FOV transition, moved on by the time that passes.
 */
public final class CameraFovTimeline {
    private CameraFovState.Transition state = CameraFovState.Transition.NONE;

    public CameraFovState.Transition state() {
        return this.state;
    }

    public void advance(final float seconds) {
        final CameraFovState.Transition s = this.state;
        this.state = new CameraFovState.Transition(s.from(), s.to(), s.duration(), s.ease(), s.time() + seconds);
    }

    /**
     * Starts the command's transition from rendered, the value shown now; a clear goes back to local.
     */
    public void apply(final CameraFovState.Command command, final CameraFovState.Value rendered, final CameraFovState.Value local) {
        final CameraFovState.Value to = command.clear() ? local : new CameraFovState.Value(0.0F, command.value());
        this.state = new CameraFovState.Transition(rendered, to, command.easeTime(), command.ease(), 0.0F);
    }
}
