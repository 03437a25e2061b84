/*
 * Maps Bedrock camera shake type wire values to constants; getByValue scans every constant and
 * returns the first whose value equals the argument.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

/**
 * Bedrock camera shake types by wire value.
 */
public enum CameraShakeType {
    Positional(0),
    Rotational(1);

    private final int value;

    CameraShakeType(final int value) {
        this.value = value;
    }

    public static CameraShakeType getByValue(final int value) {
        for (final CameraShakeType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        // An unlisted value, such as 2, falls through to null, so callers must check for it.
        return null;
    }

    public int getValue() {
        return this.value;
    }

}
