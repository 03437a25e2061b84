package net.draberia.viabedrock.api.model.container;

/**
 * A Bedrock container the server opened for the player, known by its container id.
 */
public class Container {

    private final byte containerId;

    public Container(final byte containerId) {
        this.containerId = containerId;
    }

    public byte containerId() {
        return this.containerId;
    }

}
