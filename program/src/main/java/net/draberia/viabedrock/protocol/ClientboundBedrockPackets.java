package net.draberia.viabedrock.protocol;

import com.viaversion.viaversion.api.protocol.packet.ClientboundPacketType;

/**
 * Bedrock packets from the server that the translator handles, with their Bedrock packet ids.
 */
public enum ClientboundBedrockPackets implements ClientboundPacketType {
    CONTAINER_OPEN(46),
    CONTAINER_CLOSE(47),
    CAMERA_SHAKE(159),
    CAMERA_PRESETS(198),
    CAMERA_INSTRUCTION(300),
    MOVEMENT_EFFECT(318);

    private final int id;

    ClientboundBedrockPackets(final int id) {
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
