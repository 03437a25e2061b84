package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

/**
 * The Bedrock movement effect types. getByValue gives null for an id that is not listed, so
 * callers can drop unknown effects.
 */
public enum MovementEffectType {

    GLIDE_BOOST(0),
    DOLPHIN_BOOST(1),
    GEYSER_BOOST(2);

    private final int value;

    MovementEffectType(final int value) {
        this.value = value;
    }

    public static MovementEffectType getByValue(final int value) {
        for (final MovementEffectType type : values()) {
            if (type.value == value) return type;
        }
        return null;
    }

    public int getValue() {
        return this.value;
    }
}
