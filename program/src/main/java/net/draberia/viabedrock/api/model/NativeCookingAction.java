/*
 * Carries a cooking-menu action: the recipe id and input mode together with the menu id and the
 * sequence and revision numbers it was issued against, plus a request sequence, encoded after the
 * leading varints 3 and 2193. The compact constructor enforces the field ranges, so decoded and
 * directly built actions are held to the same rules, and Mode maps its wire byte to a button
 * identifier.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record NativeCookingAction(int menuId, long sequence, long updateSequence, long menuRevision, long inventoryRevision, long cursorRevision, int recipeId, Mode mode, long requestSequence) {
    public static final String CHANNEL = "viabedrock:native_cooking_action_v3";
    public static final Type<NativeCookingAction> TYPE = new Type<>(NativeCookingAction.class) {
        @Override
        public NativeCookingAction read(final ByteBuf buffer) {
            // More than 81 readable bytes is refused before any field is decoded, and the two
            // leading varints must then be 3 and 2193.
            if (buffer.readableBytes() > 81 || Types.VAR_INT.readPrimitive(buffer) != 3 || Types.VAR_INT.readPrimitive(buffer) != 2193) throw new IllegalArgumentException("Unsupported native cooking action");
            // Fields are read in declaration order, as write emits them; the mode is one unsigned
            // byte between recipeId and requestSequence.
            final NativeCookingAction action = new NativeCookingAction(
                    Types.VAR_INT.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer),
                    Types.VAR_LONG.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer),
                    Types.VAR_INT.readPrimitive(buffer), Mode.read(buffer.readUnsignedByte()), Types.VAR_LONG.readPrimitive(buffer));
            // The buffer must be fully consumed; NativeCookingActionResult relies on this when it
            // passes in a slice that holds only the action bytes.
            if (buffer.isReadable()) throw new IllegalArgumentException("Trailing native cooking action fields");
            return action;
        }

        @Override
        public void write(final ByteBuf buffer, final NativeCookingAction action) {
            Types.VAR_INT.writePrimitive(buffer, 3);
            Types.VAR_INT.writePrimitive(buffer, 2193);
            Types.VAR_INT.writePrimitive(buffer, action.menuId);
            Types.VAR_LONG.writePrimitive(buffer, action.sequence);
            Types.VAR_LONG.writePrimitive(buffer, action.updateSequence);
            Types.VAR_LONG.writePrimitive(buffer, action.menuRevision);
            Types.VAR_LONG.writePrimitive(buffer, action.inventoryRevision);
            Types.VAR_LONG.writePrimitive(buffer, action.cursorRevision);
            Types.VAR_INT.writePrimitive(buffer, action.recipeId);
            buffer.writeByte(action.mode.wire);
            Types.VAR_LONG.writePrimitive(buffer, action.requestSequence);
        }
    };

    public NativeCookingAction {
        // menuId must lie in 0 to 255, the three sequence fields must be positive, the revisions
        // and recipeId non-negative, and mode present, so a decoded zero sequence still fails
        // here.
        if (menuId < 0 || menuId > 255 || sequence <= 0 || updateSequence <= 0 || menuRevision < 0 || inventoryRevision < 0
                || cursorRevision < 0 || recipeId < 0 || mode == null || requestSequence <= 0) {
            throw new IllegalArgumentException("Invalid native cooking action identity");
        }
    }

    /**
     * Input modes with their wire byte and button identifier; read maps 0, 1 and 2 back and throws
     * for any other byte.
     */
    public enum Mode {
        PRIMARY(0, "button.recipe_select"), SECONDARY(1, "button.recipe_secondary"), TERTIARY(2, "button.recipe_tertiary");
        private final int wire;
        private final String button;

        Mode(final int wire, final String button) {
            this.wire = wire;
            this.button = button;
        }

        public String button() {
            return this.button;
        }

        private static Mode read(final int wire) {
            return switch (wire) {
                case 0 -> PRIMARY;
                case 1 -> SECONDARY;
                case 2 -> TERTIARY;
                default -> throw new IllegalArgumentException("Unknown native cooking input mode");
            };
        }
    }
}
