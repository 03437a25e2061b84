package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;

import net.draberia.viabedrock.api.model.container.Container;

/**
 * The Bedrock containers of one connection: the one the server has open for the player, and the one the translator
 * asked the server to close and still waits on.
 */
public final class InventoryTracker extends StoredObject {
    private Container currentContainer;
    private Container pendingCloseContainer;

    public InventoryTracker(final UserConnection user) {
        super(user);
    }

    public Container getCurrentContainer() {
        return this.currentContainer;
    }

    public void setCurrentContainer(final Container currentContainer) {
        this.currentContainer = currentContainer;
    }

    public Container getPendingCloseContainer() {
        return this.pendingCloseContainer;
    }

    public void setPendingCloseContainer(final Container pendingCloseContainer) {
        this.pendingCloseContainer = pendingCloseContainer;
    }

    /**
     * A screen other than a container's that the server shows, such as a form. The translator shows none so far.
     */
    public boolean isNonInventoryScreenOpen() {
        return false;
    }

}
