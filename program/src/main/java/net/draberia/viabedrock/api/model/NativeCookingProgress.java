/*
 * Carries one cooking progress update over a plugin channel. TYPE writes a var-int menu id and
 * three var-long counters, then hands the progress to NativeCookingMessage, which also decodes it
 * on read. The compact constructor checks every value, so a decoded payload with a bad identity
 * fails as soon as it is built.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;

/**
 * The cooking progress of the message with the same menu, sequence and update sequence; dataRevision orders the
 * updates of one message.
 */
public record NativeCookingProgress(int menuId, long sequence, long updateSequence, long dataRevision, CookingUi.Progress progress) {

    public static final String CHANNEL = "viabedrock:native_cooking_progress";

    public static final Type<NativeCookingProgress> TYPE = new Type<>(NativeCookingProgress.class) {
        @Override
        public NativeCookingProgress read(final ByteBuf buffer) {
            // Java evaluates constructor arguments left to right, so the four varints are consumed
            // in the same order write emits them.
            final NativeCookingProgress value = new NativeCookingProgress(Types.VAR_INT.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer),
                    Types.VAR_LONG.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer), NativeCookingMessage.readProgress(buffer));
            // Read must consume the whole payload. A byte left over after the progress rejects the
            // message instead of ignoring it.
            if (buffer.isReadable()) throw new IllegalArgumentException("Trailing native cooking progress data");
            return value;
        }

        @Override
        public void write(final ByteBuf buffer, final NativeCookingProgress value) {
            Types.VAR_INT.writePrimitive(buffer, value.menuId);
            Types.VAR_LONG.writePrimitive(buffer, value.sequence);
            Types.VAR_LONG.writePrimitive(buffer, value.updateSequence);
            Types.VAR_LONG.writePrimitive(buffer, value.dataRevision);
            NativeCookingMessage.writeProgress(buffer, value.progress);
        }
    };

    public NativeCookingProgress {
        // For example, menuId 256, sequence 0 or dataRevision -1 throws. A dataRevision of 0
        // passes, and so does menuId 0.
        if (menuId < 0 || menuId > 255 || sequence <= 0 || updateSequence <= 0 || dataRevision < 0 || progress == null) {
            throw new IllegalArgumentException("Invalid native cooking progress identity");
        }
    }
}
