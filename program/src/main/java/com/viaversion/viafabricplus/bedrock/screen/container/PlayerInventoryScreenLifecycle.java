package com.viaversion.viafabricplus.bedrock.screen.container;

import java.util.function.Consumer;

import net.draberia.viabedrock.api.model.PlayerInventoryScreenRequest;

/**
 * Tracks the player inventory opening of one connection: each new screen gets a fresh opening
 * number and an open request, and leaving it sends a close request for that number. Only a server
 * close or a capability loss that names the current opening resets the state and returns the
 * screen to close. Callers must call begin for a connection before installed, and clear on
 * disconnect.
 */
final class PlayerInventoryScreenLifecycle<O, S, M> {
    private O owner;
    private S screen;
    private M menu;
    /**
     * Never reset by begin, so opening numbers keep rising across connections.
     */
    private long sequence;
    private long opening;
    /**
     * True while the current opening was announced over the request channel rather than through
     * legacyOpen.
     */
    private boolean bridged;

    void begin(final O owner) {
        this.owner = owner;
        this.screen = null;
        this.menu = null;
        this.opening = 0;
        this.bridged = false;
    }

    void installed(
        final O owner,
        final S screen,
        final M menu,
        final boolean replacing,
        final boolean available,
        final Consumer<PlayerInventoryScreenRequest> send,
        final Runnable legacyOpen
    ) {
        // Ignores calls for another owner and repeated calls with the same screen and menu.
        if (owner == null
            || owner != this.owner
            || this.screen == screen && this.menu == menu) {
            return;
        }
        // A screen swapped in over the same menu keeps its opening number and sends no requests.
        if (replacing && this.screen != null && screen != null && this.menu == menu) {
            this.screen = screen;
            return;
        }
        final long previous = opening;
        final boolean close = this.screen != null && bridged && available;
        this.screen = null;
        this.menu = null;
        opening = 0;
        bridged = false;
        if (close) {
            send.accept(new PlayerInventoryScreenRequest(previous, false));
        }
        if (screen == null) {
            return;
        }
        this.screen = screen;
        this.menu = menu;
        // Throws ArithmeticException on overflow; for example, with sequence 4 the new opening is
        // 5 and the request sent is (5, true).
        opening = sequence = Math.incrementExact(sequence);
        bridged = available;
        if (available) {
            send.accept(new PlayerInventoryScreenRequest(opening, true));
        } else {
            legacyOpen.run();
        }
    }

    S close(final O owner, final long opening) {
        // A close for an older opening, such as 4 after 5 was sent, or for a legacy opening
        // returns null.
        if (owner != this.owner || !bridged || opening != this.opening) {
            return null;
        }
        final S screen = this.screen;
        this.screen = null;
        this.menu = null;
        this.opening = 0;
        bridged = false;
        return screen;
    }

    S capability(final O owner, final boolean available) {
        // When the channel disappears while bridged, the current opening is closed locally and its
        // screen returned.
        return !available && bridged ? close(owner, opening) : null;
    }

    void clear(final O owner) {
        // Resets everything but the sequence, only when the owner matches.
        if (owner == this.owner) {
            begin(null);
        }
    }
}
