/*
 * Keeps one play-session owner and at most one cooking presentation, bound to a menu through a
 * NativeContainerSession. begin adopts an owner, and accept either updates the presentation in
 * place or creates a new one and binds the session to it. progress forwards progress updates to
 * the current presentation. tick closes the session once the open menu no longer matches it, and
 * clear forgets everything when its owner disconnects.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viaversion.api.minecraft.item.Item;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.world.item.ItemStack;
import net.draberia.viabedrock.api.model.NativeCookingMessage;
import net.draberia.viabedrock.api.model.NativeCookingProgress;

final class NativeCookingPresentationController<C, M> {

    private final NativeContainerSession<C, M> session = new NativeContainerSession<>();
    private C owner;
    private NativeCookingPresentation presentation;

    void begin(final C owner) {
        if (owner == null) throw new IllegalArgumentException("Cooking play session is required");
        // Beginning again with the same owner keeps the state; a different owner resets the
        // session and the presentation.
        if (this.owner == owner) return;
        session.clear();
        presentation = null;
        this.owner = owner;
    }

    boolean accept(
            final C owner,
            final M menu,
            final int currentMenuId,
            final NativeCookingMessage message,
            final Function<Item, ItemStack> decode
    ) {
        if (owner == null || this.owner != owner || menu == null || currentMenuId != message.menuId()) return false;
        // A message counts as an update only when a presentation is current and its sequence
        // equals the session's. Otherwise it must open a strictly newer sequence. For example,
        // with session sequence 7, a message with sequence 7 updates a current presentation, is
        // rejected when none is current, and a message with 8 opens a new one.
        final boolean update = current(owner, menu, currentMenuId) != null && session.sequence() == message.sequence();
        if (update) {
            final NativeCookingMessage previous = presentation.message();
            if (message.updateSequence() <= previous.updateSequence()
                    || message.view().family() != previous.view().family()) return false;
        } else if (message.sequence() <= session.sequence()) {
            return false;
        }
        try {
            final Map<Integer, ItemStack> items = new HashMap<>();
            // Each item is decoded from a copy, so decoding cannot alter the message's items.
            message.recipeItems().forEach((id, item) -> items.put(id, decode.apply(item.copy())));
            if (update) return presentation.update(message, items);
            // The presentation is built before the session is bound, so a rejected bind leaves the
            // earlier presentation in place.
            final NativeCookingPresentation next = new NativeCookingPresentation(message, items);
            if (!session.accept(owner, menu, currentMenuId, message.menuId(), message.sequence())) return false;
            presentation = next;
            return true;
        } catch (final RuntimeException unsupported) {
            // Drop the session for this sequence so no stale presentation stays attached to the menu
            if (update || session.accept(owner, menu, currentMenuId, message.menuId(), message.sequence())) {
                session.close();
                presentation = null;
            }
            throw unsupported;
        }
    }

    boolean progress(final C owner, final M menu, final int menuId, final NativeCookingProgress progress) {
        final NativeCookingPresentation current = current(owner, menu, menuId);
        return current != null && current.update(progress);
    }

    NativeCookingPresentation current(final C owner, final M menu, final int menuId) {
        return this.owner == owner && session.current(owner, menu, menuId) ? presentation : null;
    }

    void tick(final C owner, final M menu, final int menuId) {
        // The session is closed only for this owner, and only when nothing is current for the menu
        // now open.
        if (this.owner != owner || current(owner, menu, menuId) != null) return;
        session.close();
        presentation = null;
    }

    void clear(final C owner) {
        // A disconnect from an older listener does not wipe the state of a newer one.
        if (this.owner != owner) return;
        session.clear();
        presentation = null;
        this.owner = null;
    }
}
