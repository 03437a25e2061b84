package com.viaversion.viafabricplus.bedrock.screen.container;

/**
 * The native session of one play-session owner: the menu a presentation belongs to and the last sequence accepted.
 * Owners and menus are compared by identity. Sequences only rise until the session is cleared, so a closed
 * session still refuses the older ones.
 */
final class NativeContainerSession<C, M> {

    private C owner;
    private M menu;
    private int menuId = -1;
    private long sequence;
    private boolean open;

    /**
     * Opens the session for the menu when the message names the menu that is open and its sequence is newer than
     * any accepted.
     */
    boolean accept(final C owner, final M menu, final int currentMenuId, final int messageMenuId, final long sequence) {
        if (owner == null || menu == null || currentMenuId != messageMenuId || sequence <= this.sequence) return false;
        this.owner = owner;
        this.menu = menu;
        this.menuId = messageMenuId;
        this.sequence = sequence;
        this.open = true;
        return true;
    }

    /**
     * True while the session is open for exactly this owner, menu and menu id.
     */
    boolean current(final C owner, final M menu, final int menuId) {
        return this.open && owner != null && this.owner == owner && this.menu == menu && this.menuId == menuId;
    }

    long sequence() {
        return sequence;
    }

    /**
     * Ends the open menu's session; the sequence stays.
     */
    void close() {
        open = false;
        owner = null;
        menu = null;
        menuId = -1;
    }

    /**
     * Forgets everything, the sequence too, as for a new play session.
     */
    void clear() {
        close();
        sequence = 0;
    }
}
