package com.viaversion.viafabricplus.bedrock.screen.container;

/**
 * Holds at most one native container presentation for one play-session owner: the claim on the
 * open menu, and a presentation held back until the menu's contents arrive when its program asks
 * to await them. A held presentation whose contents do not come within HOLD_TICKS client ticks is
 * dropped and the ordinary screen stays. Owners and menus are compared by identity.
 */
final class NativeContainerPresentationController<C, M, P> {
    static final long HOLD_TICKS = 100;
    private final NativeContainerSession<C, M> session = new NativeContainerSession<>();
    private C owner;
    private P held;
    private long heldSince;

    void begin(final C owner) {
        if (owner == null) throw new IllegalArgumentException("Native container play session is required");
        // Beginning again with the same owner keeps the current claim.
        if (this.owner == owner) return;
        this.session.clear();
        this.held = null;
        this.owner = owner;
    }

    /**
     * Claims the open menu for a message naming its id with a newer sequence.
     */
    boolean claim(final C owner, final M menu, final int currentMenuId, final int messageMenuId, final long sequence) {
        if (this.owner != owner || !this.session.accept(owner, menu, currentMenuId, messageMenuId, sequence)) {
            return false;
        }
        this.held = null;
        return true;
    }

    /**
     * The presentation to show now, or null: when the claim moved on, or when it awaits the
     * menu's contents (then it is held for contents()).
     */
    P offer(final C owner, final M menu, final int menuId, final long sequence, final boolean awaiting, final long ticks, final P presentation) {
        if (!this.current(owner, menu, menuId) || this.session.sequence() != sequence) {
            return null;
        }
        if (awaiting) {
            this.held = presentation;
            this.heldSince = ticks;
            return null;
        }
        return presentation;
    }

    /**
     * Releases the held presentation once the claimed menu's contents arrived.
     */
    P contents(final C owner, final M menu, final int menuId, final long ticks) {
        if (!this.current(owner, menu, menuId) || this.held == null || ticks - this.heldSince > HOLD_TICKS) {
            return null;
        }
        final P released = this.held;
        this.held = null;
        return released;
    }

    boolean current(final C owner, final M menu, final int menuId) {
        return this.owner == owner && this.session.current(owner, menu, menuId);
    }

    /**
     * Closes the claim once the open menu is another one, and drops a held presentation that waited
     * too long.
     */
    void tick(final C owner, final M menu, final int menuId, final long ticks) {
        if (this.owner != owner) return;
        if (!this.session.current(owner, menu, menuId)) {
            this.session.close();
            this.held = null;
        } else if (this.held != null && ticks - this.heldSince > HOLD_TICKS) {
            this.held = null;
        }
    }

    void clear(final C owner) {
        // A disconnect from a different owner leaves the current state untouched.
        if (this.owner != owner) return;
        this.session.clear();
        this.held = null;
        this.owner = null;
    }
}
