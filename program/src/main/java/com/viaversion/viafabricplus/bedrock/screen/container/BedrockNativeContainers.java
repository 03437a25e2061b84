/*
 * Swaps an open ordinary container screen for a natively drawn BedrockNativeContainerScreen when a
 * server message describes a program that fits the open menu. Each message reaches accept on the
 * client thread, where it is checked against the open screen, the menu layout and the presentation
 * controller, then parsed. The result is either shown at once through present and show, or left
 * with the controller when offer returns nothing; a later contents call may then return it for
 * presenting. The static PRESENTATIONS controller, the tick counter and the replacing marker are
 * shared by every path. Receivers are bound per connection, and connected rejects work from a
 * listener that is no longer the client's connection.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.mojang.blaze3d.platform.Window;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiViewport;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.BrewingStandMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.DispenserMenu;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.draberia.viabedrock.api.model.NativeContainerMessage;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;

/**
 * Bridges Bedrock native container screens onto vanilla container screens, and keeps the server
 * informed about the player inventory screen through BedrockPlayerInventory. An ordinary container
 * screen is swapped for a natively drawn one when the server sends a matching program; on any
 * failure the ordinary screen stays.
 */
public final class BedrockNativeContainers {
    /**
     * Holds per-connection presentation state keyed by listener, menu and container id; begin,
     * claim, offer, contents, current, tick and clear are its only entry points here.
     */
    private static final NativeContainerPresentationController<ClientPacketListener, AbstractContainerMenu, Presentation> PRESENTATIONS =
        new NativeContainerPresentationController<>();
    /**
     * Non-null only while replace is inside setScreenAndShow, so code run during that swap, such
     * as BedrockPlayerInventory.installed, can tell a swap of the same menu from a new screen.
     */
    private static AbstractContainerMenu replacing;
    /**
     * Monotonic count of ended client ticks, passed to the controller as its clock.
     */
    private static long ticks;

    private BedrockNativeContainers() {
    }

    /**
     * Payload types are registered once, while receivers are registered on each connection's INIT
     * so every lambda captures that connection's listener as its owner.
     */
    public static void register() {
        BedrockNativeCooking.register();
        BedrockPlayerInventory.register();
        PayloadTypeRegistry.clientboundPlay().register(NativeContainerPayload.TYPE, NativeContainerPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeContainerCurrentPayload.TYPE, NativeContainerCurrentPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeContainerFamiliesPayload.TYPE, NativeContainerFamiliesPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeContainerStatusPayload.TYPE, NativeContainerStatusPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeContainerWorkstationsPayload.TYPE, NativeContainerWorkstationsPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeContainerDataPayload.TYPE, NativeContainerDataPayload.CODEC);
        // Workstation messages use format 4, so accept applies neither native_actions rule to them
        // beyond requiring a declared flag to be true.
        ClientPlayConnectionEvents.INIT.register((listener, client) -> {
            ClientPlayNetworking.registerReceiver(NativeContainerWorkstationsPayload.TYPE, (payload, context) ->
                accept(listener, payload.message(), 4));
            // Data updates are applied on the client thread and only when a native screen is
            // displayed; otherwise they are dropped.
            ClientPlayNetworking.registerReceiver(NativeContainerDataPayload.TYPE, (payload, context) -> client.execute(() -> {
                final Screen current = client.gui.screen();
                if (current instanceof final BedrockNativeContainerScreen screen) {
                    screen.updateData(listener, payload.data());
                }
            }));
        });
        PayloadTypeRegistry.serverboundPlay().register(NativeContainerActionPayload.TYPE, NativeContainerActionPayload.CODEC);
        ClientPlayConnectionEvents.INIT.register((listener, client) -> {
            // Resets the controller for the new listener before any presentation message for it
            // can arrive.
            PRESENTATIONS.begin(listener);
            // The format tells accept which native_actions rule applies: 1 forbids the flag and 2
            // requires it. 3 and 4 are checked by neither rule.
            ClientPlayNetworking.registerReceiver(NativeContainerPayload.TYPE, (payload, context) ->
                accept(listener, payload.message(), 1));
        });
        ClientPlayConnectionEvents.INIT.register((listener, client) -> ClientPlayNetworking.registerReceiver(
            NativeContainerCurrentPayload.TYPE,
            (payload, context) -> accept(listener, payload.message(), 2)));
        ClientPlayConnectionEvents.INIT.register((listener, client) -> ClientPlayNetworking.registerReceiver(
            NativeContainerFamiliesPayload.TYPE,
            (payload, context) -> accept(listener, payload.message(), 3)));
        // An activation status is forwarded only to a native screen that is currently displayed;
        // with any other screen it is ignored.
        ClientPlayConnectionEvents.INIT.register((listener, client) -> ClientPlayNetworking.registerReceiver(
            NativeContainerStatusPayload.TYPE,
            (payload, context) -> client.execute(() -> {
                final Screen current = client.gui.screen();
                if (current instanceof final BedrockNativeContainerScreen screen) {
                    screen.activationResult(listener, payload.status());
                }
            })));
        // Only the disconnecting listener's state is cleared, through the controller's owner
        // check.
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> PRESENTATIONS.clear(listener));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            ticks++;
            final ClientPacketListener listener = client.getConnection();
            final AbstractContainerMenu menu = client.player == null ? null : client.player.containerMenu;
            // The controller is ticked even without a connection or player; then the listener or
            // menu is null and the container id is -1.
            PRESENTATIONS.tick(listener, menu, menu == null ? -1 : menu.containerId, ticks);
        });
    }

    /**
     * Runs its work later on the client thread, so every check happens against the screen state at
     * that moment rather than when the packet arrived.
     */
    static void accept(final ClientPacketListener owner, final NativeContainerMessage message, final int format) {
        final Minecraft client = Minecraft.getInstance();
        client.execute(() -> {
            if (!connected(owner) || client.player == null) {
                return;
            }
            final AbstractContainerMenu menu = client.player.containerMenu;
            final Screen current = client.gui.screen();
            // Proceeds only if the displayed screen is an ordinary container screen for the
            // player's open menu, the menu's layout fits the message kind, and the controller
            // accepts this menu id and sequence; a stale or repeated message stops here.
            if (!(current instanceof final AbstractContainerScreen<?> ordinary)
                || ordinary.getMenu() != menu
                || !matches(menu, message.kind())
                || !PRESENTATIONS.claim(owner, menu, menu.containerId, message.menuId(), message.sequence())) {
                return;
            }
            try {
                // A program that is not a JSON object, or a missing or non-string condition_title,
                // throws a RuntimeException and ends in the warning below.
                final JsonObject program = JsonParser.parseString(message.program()).getAsJsonObject();
                final boolean nativeActions = program.has("native_actions");
                // Format 1 must not declare native actions, format 2 must; a declared flag has to be boolean true
                if (format == 1 && nativeActions
                    || format == 2 && !nativeActions
                    || nativeActions && (!program.get("native_actions").isJsonPrimitive()
                    || !program.get("native_actions").getAsJsonPrimitive().isBoolean()
                    || !program.get("native_actions").getAsBoolean())) {
                    throw new IllegalArgumentException("Native inventory action capability differs");
                }
                // The program must name the same condition title as the message that carried it.
                if (!program.get("condition_title").getAsString().equals(message.conditionTitle())) {
                    throw new IllegalArgumentException("Native inventory condition identity differs");
                }
                final Presentation presentation = new Presentation(
                    owner,
                    menu,
                    ordinary,
                    message,
                    ContainerUi.fromProgram(program),
                    nativeActions
                );
                // Waiting for contents can only be requested together with native actions; for
                // example, a format 1 program with awaiting_contents true still yields awaiting
                // false.
                final boolean awaiting = nativeActions
                    && program.has("awaiting_contents")
                    && program.get("awaiting_contents").getAsBoolean();
                final Presentation ready = PRESENTATIONS.offer(
                    owner,
                    menu,
                    menu.containerId,
                    message.sequence(),
                    awaiting,
                    ticks,
                    presentation
                );
                // Null means the controller is holding the presentation, so nothing is shown now.
                if (ready != null) {
                    present(ready);
                }
            } catch (final RuntimeException error) {
                // The ordinary screen is left as it was, since replace has not been called on this
                // path.
                ViaFabricPlusBedrock.impl().logger()
                    .warn("Unsupported native inventory presentation; keeping ordinary controls", error);
            }
        });
    }

    /**
     * Called on whatever thread the caller uses; it ignores a menu id that is not the open menu's
     * id, and shows a presentation only if the controller hands one back.
     */
    public static void contents(final ClientPacketListener owner, final int menuId) {
        final Minecraft client = Minecraft.getInstance();
        if (!connected(owner) || client.player == null) {
            return;
        }
        final AbstractContainerMenu menu = client.player.containerMenu;
        if (menu.containerId != menuId) {
            return;
        }
        final Presentation presentation = PRESENTATIONS.contents(owner, menu, menuId, ticks);
        if (presentation != null) {
            present(presentation);
        }
    }

    /**
     * The presentation may be shown well after it was built, so it is checked again that it is
     * still current and that the ordinary screen for its menu is still displayed.
     */
    private static void present(final Presentation presentation) {
        final Minecraft client = Minecraft.getInstance();
        if (!current(presentation.owner, presentation.menu)
            || !(client.gui.screen() instanceof final AbstractContainerScreen<?> ordinary)
            || ordinary.getMenu() != presentation.menu) {
            return;
        }
        final BedrockNativeContainerScreen screen = new BedrockNativeContainerScreen(
            presentation.owner,
            presentation.ordinary,
            client.player.getInventory(),
            presentation.ordinary.getTitle(),
            presentation.program,
            presentation.message.kind(),
            presentation.nativeActions,
            presentation.message.sequence(),
            presentation.message.data()
        );
        show(screen);
    }

    /**
     * Shows a native screen built over the ordinary one shown for its menu; container and cooking
     * presentations both come this way.
     */
    static void show(final BedrockNativeContainerScreen screen) {
        final Minecraft client = Minecraft.getInstance();
        try {
            // The native screen is laid out at its own viewport size before it is swapped in, and
            // activated only afterwards.
            screen.prepare(
                client.font,
                screen.nativeViewport().width(),
                screen.nativeViewport().height()
            );
            replace(screen);
            screen.activate();
        } catch (final RuntimeException error) {
            failedPresentation(screen, error);
        }
    }

    /**
     * If the native screen already replaced the ordinary one it handles the error itself through
     * fallback; otherwise it is discarded and the ordinary screen stays.
     */
    static void failedPresentation(final BedrockNativeContainerScreen screen, final RuntimeException error) {
        if (Minecraft.getInstance().gui.screen() == screen) {
            screen.fallback(error);
        } else {
            screen.discard();
            ViaFabricPlusBedrock.impl().logger()
                .warn("Unsupported native inventory presentation; keeping ordinary controls", error);
        }
    }

    /**
     * The menu must hold the kind's container slots plus the player's 36 inventory and hotbar
     * slots; a kind reporting 27 container slots needs 63 slots and, for the chest-like kinds, a
     * ChestMenu with 27 / 9 = 3 rows.
     */
    static boolean matches(final AbstractContainerMenu menu, final ContainerUi.Kind kind) {
        if (menu == null || menu.slots.size() != kind.containerSlots() + 36) {
            return false;
        }
        return switch (kind) {
            case CHEST_3_ROWS, CHEST_6_ROWS, ENDER_CHEST, BARREL ->
                menu instanceof final ChestMenu chest && chest.getRowCount() * 9 == kind.containerSlots();
            // A shulker box may also appear as a three-row chest menu.
            case SHULKER_BOX ->
                menu instanceof ShulkerBoxMenu || menu instanceof final ChestMenu chest && chest.getRowCount() == 3;
            case HOPPER -> menu instanceof HopperMenu;
            case BREWING_STAND -> menu instanceof BrewingStandMenu;
            case DISPENSER, DROPPER -> menu instanceof DispenserMenu;
        };
    }

    private static boolean connected(final ClientPacketListener owner) {
        // True only for the client's current listener with an open network connection, so
        // receivers left from an earlier connection have no effect.
        return owner != null && Minecraft.getInstance().getConnection() == owner && owner.getConnection().isConnected();
    }

    /**
     * A menu id reused by the server does not count unless the controller also reports this menu
     * as current.
     */
    static boolean current(final ClientPacketListener owner, final AbstractContainerMenu menu) {
        final Minecraft client = Minecraft.getInstance();
        return connected(owner)
            && client.player != null
            && client.player.containerMenu == menu
            && PRESENTATIONS.current(owner, menu, menu.containerId);
    }

    static void replace(final AbstractContainerScreen<?> screen) {
        final Minecraft client = Minecraft.getInstance();
        // The screen is swapped only if its menu is still the player's open menu.
        if (client.player == null || client.player.containerMenu != screen.getMenu()) {
            return;
        }
        // The finally block clears the marker even if the swap throws, so a later open is never
        // taken for a replacement.
        replacing = screen.getMenu();
        try {
            client.setScreenAndShow(screen);
        } finally {
            replacing = null;
        }
    }

    public static void playerScreenInstalled() {
        BedrockPlayerInventory.installed();
    }

    /**
     * After a native screen is installed it is given a mouseMoved at the cursor position, mapped
     * through its viewport, so hover state matches the pointer before any real mouse movement.
     */
    public static void screenInstalled(final Screen screen) {
        if (!(screen instanceof final BedrockNativeContainerScreen nativeScreen)) {
            return;
        }
        final Minecraft client = Minecraft.getInstance();
        if (client.gui.screen() != screen) {
            return;
        }
        final Window window = client.getWindow();
        final NativeUiViewport viewport = nativeScreen.nativeViewport();
        nativeScreen.mouseMoved(
            viewport.pointer(client.mouseHandler.getScaledXPos(window)),
            viewport.pointer(client.mouseHandler.getScaledYPos(window))
        );
    }

    /**
     * Compares by identity with the menu being swapped in, and is false outside replace.
     */
    public static boolean replacing(final AbstractContainerMenu menu) {
        return replacing != null && replacing == menu;
    }

    private record Presentation(
        ClientPacketListener owner,
        AbstractContainerMenu menu,
        AbstractContainerScreen<?> ordinary,
        NativeContainerMessage message,
        ContainerUi program,
        boolean nativeActions
    ) {
    }
}
