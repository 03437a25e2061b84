/*
 * Reports to the server when the player's own inventory screen, or the creative screen over the
 * open menu, is shown or closed, and closes that screen again when the server asks. Each tick, and
 * again whenever a player screen is installed, installed reduces the displayed screen to a screen
 * and menu pair (or nulls) and hands it to the shared PlayerInventoryScreenLifecycle. The
 * lifecycle decides whether to send open and close requests over the request channel or, when that
 * channel cannot be sent, to run legacyOpen. A server close message and a lost channel both yield
 * a screen, which closeInstalled closes only if it is still displayed.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.draberia.viabedrock.api.BedrockProtocolVersion;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.InteractPacketPayload_Action;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.PlayerInventoryScreenTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

final class BedrockPlayerInventory {
    private static final PlayerInventoryScreenLifecycle<ClientPacketListener, Screen, AbstractContainerMenu>
        SCREENS = new PlayerInventoryScreenLifecycle<>();

    private BedrockPlayerInventory() {
    }

    static void register() {
        PayloadTypeRegistry.clientboundPlay().register(
            PlayerInventoryScreenClosePayload.TYPE,
            PlayerInventoryScreenClosePayload.CODEC
        );
        PayloadTypeRegistry.serverboundPlay().register(
            PlayerInventoryScreenRequestPayload.TYPE,
            PlayerInventoryScreenRequestPayload.CODEC
        );
        ClientPlayConnectionEvents.INIT.register((owner, client) -> {
            SCREENS.begin(owner);
            // The lifecycle returns a screen only for a close naming its current opening; closing
            // runs on the client thread.
            ClientPlayNetworking.registerReceiver(PlayerInventoryScreenClosePayload.TYPE, (payload, context) -> client.execute(() ->
                closeInstalled(owner, SCREENS.close(owner, payload.close().opening()))
            ));
        });
        ClientPlayConnectionEvents.DISCONNECT.register((owner, client) -> SCREENS.clear(owner));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            final ClientPacketListener owner = client.getConnection();
            // Checked before installed so that losing the request channel ends the bridged opening
            // first.
            closeInstalled(owner, SCREENS.capability(owner, available()));
            installed();
        });
    }

    static void installed() {
        final Minecraft client = Minecraft.getInstance();
        final ClientPacketListener owner = client.getConnection();
        if (owner == null || client.player == null) {
            return;
        }
        final Screen displayed = client.gui.screen();
        final InventoryMenu menu = client.player.inventoryMenu;
        // Counts as the player inventory when the screen shows the player's inventory menu and
        // that menu is open, or when it is a creative screen over the open menu.
        final boolean playerInventory = displayed instanceof final AbstractContainerScreen<?> container
            && (
                container.getMenu() == menu && client.player.containerMenu == menu
                    || displayed instanceof CreativeModeInventoryScreen
                    && client.player.containerMenu == container.getMenu()
            );
        // Nulls are passed for any other screen, which the lifecycle treats as the inventory being
        // closed; replacing is only reported for the player's own menu.
        SCREENS.installed(
            owner,
            playerInventory ? displayed : null,
            playerInventory ? menu : null,
            playerInventory && BedrockNativeContainers.replacing(menu),
            available(),
            request -> ClientPlayNetworking.send(new PlayerInventoryScreenRequestPayload(request)),
            BedrockPlayerInventory::legacyOpen
        );
    }

    private static boolean available() {
        return ClientPlayNetworking.canSend(PlayerInventoryScreenRequestPayload.TYPE);
    }

    private static void closeInstalled(final ClientPacketListener owner, final Screen screen) {
        final Minecraft client = Minecraft.getInstance();
        // Skips the close if the connection changed or another screen is displayed by now.
        if (screen != null
            && client.getConnection() == owner
            && client.player != null
            && client.gui.screen() == screen) {
            client.player.closeContainer();
        }
    }

    private static void legacyOpen() {
        // Only when the target is the latest Bedrock version and the connection tracks entities,
        // because the packet needs the client player's runtime id.
        if (!ViaFabricPlus.api().targetVersion().equals(BedrockProtocolVersion.BEDROCK_LATEST)) {
            return;
        }
        final UserConnection user = ViaFabricPlus.api().userConnection();
        if (user == null || user.get(EntityTracker.class) == null) {
            return;
        }
        final PlayerInventoryScreenTracker screens = user.get(PlayerInventoryScreenTracker.class);
        // An interact packet with the open-inventory action and no position is sent unless the
        // screen tracker reports ownsClose.
        if (screens == null || !screens.ownsClose()) {
            final PacketWrapper packet = PacketWrapper.create(ServerboundBedrockPackets.INTERACT, user);
            packet.write(Types.UNSIGNED_BYTE, (short) InteractPacketPayload_Action.OpenInventory.getValue());
            packet.write(BedrockTypes.UNSIGNED_VAR_LONG, user.get(EntityTracker.class).getClientPlayer().runtimeId());
            packet.write(BedrockTypes.OPTIONAL_POSITION_3F, null);
            packet.sendToServer(BedrockProtocol.class);
        }
    }
}
