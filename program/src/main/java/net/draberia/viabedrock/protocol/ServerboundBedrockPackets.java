package net.draberia.viabedrock.protocol;

import com.viaversion.viaversion.api.protocol.packet.ServerboundPacketType;

/**
 * Bedrock packets that the translator sends to the server, with their Bedrock packet ids.
 */
public enum ServerboundBedrockPackets implements ServerboundPacketType {
    INTERACT(33),
    CONTAINER_CLOSE(47);

    private final int id;

    ServerboundBedrockPackets(final int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return this.id;
    }

    @Override
    public String getName() {
        return this.name();
    }

}
