/*
 * Connects server cooking messages to native Bedrock-style screens over the furnace, blast furnace
 * and smoker menus. register() adds both payload codecs. On each play-connection init it begins a
 * controller session for that listener and installs receivers that queue their work on the client
 * thread. Disconnect clears the session, and each client tick lets the controller drop a
 * presentation whose menu is gone. accept checks the connection, the open screen and the menu
 * family before handing the message to the shared static controller, and it opens a native screen
 * only when the controller's current presentation object changes.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.creative.BedrockCreativeCatalog;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.BlastFurnaceMenu;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.inventory.SmokerMenu;
import net.draberia.viabedrock.api.model.NativeCookingMessage;
import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;

final class BedrockNativeCooking {

    /**
     * One controller serves the receivers, the tick hook and current(), so it holds a single owner
     * and at most one presentation at a time.
     */
    private static final NativeCookingPresentationController<ClientPacketListener, AbstractContainerMenu> PRESENTATIONS = new NativeCookingPresentationController<>();

    private BedrockNativeCooking() {
    }

    static void register() {
        // Both payload types are registered up front; the receivers for them are installed per
        // connection in the INIT handler below.
        PayloadTypeRegistry.clientboundPlay().register(NativeCookingPayload.TYPE, NativeCookingPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeCookingProgressPayload.TYPE, NativeCookingProgressPayload.CODEC);
        ClientPlayConnectionEvents.INIT.register((owner, client) -> {
            PRESENTATIONS.begin(owner);
            // client.execute queues the handling on the client's main thread, where the player's
            // menu and the open screen are read.
            ClientPlayNetworking.registerReceiver(NativeCookingPayload.TYPE, (payload, context) -> client.execute(() -> accept(owner, payload.message())));
            ClientPlayNetworking.registerReceiver(NativeCookingProgressPayload.TYPE, (payload, context) -> client.execute(() -> {
                // Progress for a listener that is no longer the live, open connection is dropped.
                if (!connected(owner) || client.player == null) return;
                final AbstractContainerMenu menu = client.player.containerMenu;
                PRESENTATIONS.progress(owner, menu, menu.containerId, payload.progress());
            }));
        });
        ClientPlayConnectionEvents.DISCONNECT.register((owner, client) -> PRESENTATIONS.clear(owner));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // With no player the menu is null and the id -1, so tick finds nothing current and
            // closes any session held for this connection.
            final AbstractContainerMenu menu = client.player == null ? null : client.player.containerMenu;
            PRESENTATIONS.tick(client.getConnection(), menu, menu == null ? -1 : menu.containerId);
        });
    }

    private static void accept(ClientPacketListener owner, NativeCookingMessage message) {
        final Minecraft client = Minecraft.getInstance();
        if (!connected(owner) || client.player == null) return;
        final AbstractContainerMenu menu = client.player.containerMenu;
        // The open screen must be a container screen over the player's current menu, and that menu
        // must fit the message's cooking family; otherwise the ordinary screen is left alone.
        if (!(client.gui.screen() instanceof final AbstractContainerScreen<?> screen)
                || screen.getMenu() != menu || !matches(menu, message.view().family())) {
            return;
        }
        try {
            // The presentation is captured before accepting, so an in-place update (same object
            // afterwards) can be told apart from a new opening (new object).
            final NativeCookingPresentation shown = current();
            // A false result means a stale, foreign or out-of-order message; items are decoded to
            // native stacks through the creative catalog.
            if (!PRESENTATIONS.accept(owner, menu, menu.containerId, message,
                    item -> BedrockCreativeCatalog.toNative(item, client.player.registryAccess()))) return;
            final NativeCookingPresentation presentation = current();
            // An update of the same opening only changes the presentation, and the native screen
            // showing it redraws on its revision. A new opening is swapped in over the ordinary screen.
            if (presentation == shown) return;
            BedrockNativeContainers.show(new BedrockNativeContainerScreen(owner, screen, client.player.getInventory(), screen.getTitle(),
                    // No cooking action exists, so the screen sends none.
                    presentation, false, message.sequence(), System::nanoTime, () -> current() == presentation));
        } catch (final RuntimeException unsupported) {
            ViaFabricPlusBedrock.impl().logger().warn("Unsupported native cooking presentation; retaining ordinary controls", unsupported);
        }
    }

    /**
     * The presentation kept for the player's open menu, or null: a native screen draws it while it
     * stays the current one.
     */
    static NativeCookingPresentation current() {
        final Minecraft client = Minecraft.getInstance();
        final AbstractContainerMenu menu = client.player == null ? null : client.player.containerMenu;
        return menu == null ? null : PRESENTATIONS.current(client.getConnection(), menu, menu.containerId);
    }

    /**
     * 39 slots are the 3 cooking slots plus the 36 player inventory slots; a menu of another size
     * or class never matches.
     */
    static boolean matches(final AbstractContainerMenu menu, final CookingUi.Family family) {
        return menu != null && menu.slots.size() == 39 && switch (family) {
            case FURNACE -> menu instanceof FurnaceMenu;
            case BLAST_FURNACE -> menu instanceof BlastFurnaceMenu;
            case SMOKER -> menu instanceof SmokerMenu;
        };
    }

    /**
     * A listener left over from an earlier connection fails the identity check, and a closed
     * network connection fails the last check.
     */
    private static boolean connected(final ClientPacketListener owner) {
        return owner != null
                && Minecraft.getInstance().getConnection() == owner
                && owner.getConnection().isConnected();
    }
}
