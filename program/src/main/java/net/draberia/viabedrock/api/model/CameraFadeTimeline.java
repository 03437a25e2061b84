package net.draberia.viabedrock.api.model;

import net.draberia.viabedrock.protocol.model.CameraInstruction;

/**
 * The current camera fade. A new fade rises from the opacity the previous one shows at that moment, so fades that
 * follow each other do not flash.
 */
public final class CameraFadeTimeline {
    private CameraFadeState state = CameraFadeState.EMPTY;

    /**
     * elapsed is the time since the previous fade was last applied or read. Missing times are 0 and a missing colour
     * is black. An invalid fade throws before anything changes.
     */
    public void apply(final CameraInstruction.Fade fade, final float elapsed) {
        final float shown = this.snapshot(elapsed).opacity();
        final CameraInstruction.Times times = fade.times() != null ? fade.times() : new CameraInstruction.Times(0.0F, 0.0F, 0.0F);
        final CameraInstruction.Vec3 color = fade.color() != null ? fade.color() : new CameraInstruction.Vec3(0.0F, 0.0F, 0.0F);
        this.state = new CameraFadeState(times.fadeIn(), times.hold(), times.fadeOut(), color.x(), color.y(), color.z(), shown, 0.0F);
    }

    public CameraFadeState snapshot(final float elapsed) {
        final CameraFadeState s = this.state;
        return new CameraFadeState(s.fadeIn(), s.hold(), s.fadeOut(), s.red(), s.green(), s.blue(), s.start(), s.elapsed() + elapsed);
    }
}
