package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

/**
 * Bedrock camera shake actions by wire value.
 */
public enum CameraShakeAction {
    Add(0),
    Stop(1);

    private final int value;

    CameraShakeAction(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

}
