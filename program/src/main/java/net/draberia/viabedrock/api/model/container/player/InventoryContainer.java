package net.draberia.viabedrock.api.model.container.player;

import net.draberia.viabedrock.api.model.container.Container;

/**
 * The player's own inventory, opened by the server as a container of type inventory.
 */
public class InventoryContainer extends Container {

    public InventoryContainer(final byte containerId) {
        super(containerId);
    }

}
