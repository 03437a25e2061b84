package com.viaversion.viafabricplus.bedrock.screen.container;

/**
 * The native presentation claim of one play session: which owner, menu and menu id it is for and
 * the presentation sequence it took. Sequences only go up within a session, so a message older
 * than the last one taken is stale, even once the claim is closed. Owners and menus are compared
 * by identity.
 */
final class NativeContainerSession<C, M> {
    private C owner;
    private M menu;
    private int menuId = -1;
    private long sequence;
    private boolean open;

    /**
     * Takes the claim when the message names the open menu and a newer sequence; false otherwise,
     * and nothing changes.
     */
    boolean accept(final C owner, final M menu, final int currentMenuId, final int messageMenuId, final long sequence) {
        if (owner == null || menu == null || currentMenuId != messageMenuId || sequence <= this.sequence) {
            return false;
        }
        this.owner = owner;
        this.menu = menu;
        this.menuId = currentMenuId;
        this.sequence = sequence;
        this.open = true;
        return true;
    }

    boolean current(final C owner, final M menu, final int menuId) {
        return this.open && this.owner == owner && this.menu == menu && this.menuId == menuId;
    }

    long sequence() {
        return this.sequence;
    }

    /**
     * Ends the claim but remembers the sequence.
     */
    void close() {
        this.open = false;
        this.owner = null;
        this.menu = null;
        this.menuId = -1;
    }

    /**
     * Forgets everything, for a new play session.
     */
    void clear() {
        this.close();
        this.sequence = 0;
    }
}
