package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

/**
 * The Bedrock container types, by their wire value (a signed byte); only those the program reads are listed.
 */
public enum ContainerType {

    INVENTORY(-1);

    private final int value;

    ContainerType(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
