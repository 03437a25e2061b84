package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

/**
 * The actions of the Bedrock interact packet, by their wire value; only those the program sends are listed.
 */
public enum InteractPacketPayload_Action {

    OpenInventory(6);

    private final int value;

    InteractPacketPayload_Action(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
