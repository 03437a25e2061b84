package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * The viabedrock:camera_fade payload: a fade to a colour (components 0 to 1) that rises over fadeIn seconds from the
 * opacity start, holds, and falls over fadeOut, elapsed seconds after it began. A fade with all times 0 shows nothing.
 */
public record CameraFadeState(float fadeIn, float hold, float fadeOut, float red, float green, float blue, float start, float elapsed) {

    public static final CameraFadeState EMPTY = new CameraFadeState(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
    public static final Type<CameraFadeState> TYPE = new Type<>(CameraFadeState.class) {
        @Override
        public CameraFadeState read(final ByteBuf b) {
            if (Types.VAR_INT.readPrimitive(b) != 1) throw new IllegalArgumentException("Unsupported camera fade version");
            final CameraFadeState state = new CameraFadeState(b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat());
            if (b.isReadable()) throw new IllegalArgumentException("Unexpected camera fade fields");
            return state;
        }

        @Override
        public void write(final ByteBuf b, final CameraFadeState s) {
            Types.VAR_INT.writePrimitive(b, 1);
            b.writeFloat(s.fadeIn).writeFloat(s.hold).writeFloat(s.fadeOut).writeFloat(s.red).writeFloat(s.green).writeFloat(s.blue).writeFloat(s.start).writeFloat(s.elapsed);
        }
    };

    public CameraFadeState {
        if (!(fadeIn >= 0.0F && hold >= 0.0F && fadeOut >= 0.0F && elapsed >= 0.0F && start >= 0.0F && start <= 1.0F)
            || !Float.isFinite(fadeIn + hold + fadeOut + elapsed + red + green + blue)) {
            throw new IllegalArgumentException("Invalid camera fade");
        }
    }

    public boolean active() {
        return this.elapsed < this.fadeIn + this.hold + this.fadeOut;
    }

    /**
     * How much of the colour covers the view at elapsed, from 0 to 1. For example fadeIn 1, hold 2 and fadeOut 1
     * from 0 give 0.5 at 0.5 s, 1 at 2 s and 0.5 at 3.5 s.
     */
    public float opacity() {
        if (!this.active()) return 0.0F;
        if (this.elapsed < this.fadeIn) return this.start + (1.0F - this.start) * this.elapsed / this.fadeIn;
        if (this.elapsed < this.fadeIn + this.hold) return 1.0F;
        return 1.0F - (this.elapsed - this.fadeIn - this.hold) / this.fadeOut;
    }
}
