package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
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
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.DispenserMenu;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.draberia.viabedrock.api.model.NativeContainerMessage;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;

/**
 * Swaps an ordinary container screen for a natively drawn one when the server sends a matching
 * program. On any failure the ordinary screen stays.
 */
public final class BedrockNativeContainers {
    private static final NativeContainerPresentationController<ClientPacketListener, AbstractContainerMenu, Presentation> PRESENTATIONS = new NativeContainerPresentationController<>();
    /**
     * Non-null only while replace() is switching screens, so replacing(menu) can tell that the
     * screen change keeps the same menu.
     */
    private static AbstractContainerMenu replacing;
    /**
     * Counts client ticks and serves as the clock passed to the presentation controller.
     */
    private static long ticks;

    private BedrockNativeContainers() {
    }

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(NativeContainerPayload.TYPE, NativeContainerPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeContainerCurrentPayload.TYPE, NativeContainerCurrentPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeContainerFamiliesPayload.TYPE, NativeContainerFamiliesPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeContainerStatusPayload.TYPE, NativeContainerStatusPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(NativeContainerActionPayload.TYPE, NativeContainerActionPayload.CODEC);
        ClientPlayConnectionEvents.INIT.register((listener, client) -> {
            PRESENTATIONS.begin(listener);
            // The format tells accept which native_actions rule applies: 1 forbids the flag and 2
            // requires it. 3 is checked by neither rule.
            ClientPlayNetworking.registerReceiver(NativeContainerPayload.TYPE, (payload, context) -> accept(listener, payload.message(), 1));
        });
        ClientPlayConnectionEvents.INIT.register((listener, client) -> ClientPlayNetworking.registerReceiver(
            NativeContainerCurrentPayload.TYPE,
            (payload, context) -> accept(listener, payload.message(), 2)
        ));
        ClientPlayConnectionEvents.INIT.register((listener, client) -> ClientPlayNetworking.registerReceiver(
            NativeContainerFamiliesPayload.TYPE,
            (payload, context) -> accept(listener, payload.message(), 3)
        ));
        ClientPlayConnectionEvents.INIT.register((listener, client) -> ClientPlayNetworking.registerReceiver(
            NativeContainerStatusPayload.TYPE,
            (payload, context) -> client.execute(() -> {
                // A status only reaches a native screen that is currently visible. Otherwise it is
                // ignored.
                final Screen visible = client.gui.screen();
                if (visible instanceof BedrockNativeContainerScreen screen) {
                    screen.activationResult(listener, payload.status());
                }
            })
        ));
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> PRESENTATIONS.clear(listener));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            ticks++;
            final ClientPacketListener listener = client.getConnection();
            final AbstractContainerMenu menu = client.player == null ? null : client.player.containerMenu;
            // Without a player there is no menu, and -1 stands in for its id.
            PRESENTATIONS.tick(listener, menu, menu == null ? -1 : menu.containerId, ticks);
        });
    }

    static void accept(ClientPacketListener owner, NativeContainerMessage message, int format) {
        final Minecraft client = Minecraft.getInstance();
        // This runs later on the client thread, so connection and player are checked again there.
        client.execute(() -> {
            if (!connected(owner) || client.player == null) return;
            final AbstractContainerMenu menu = client.player.containerMenu;
            final Screen current = client.gui.screen();
            // Presentation only replaces an ordinary screen showing the player's open menu, whose
            // slot layout fits the kind, and only once the controller claims the menu id and
            // sequence.
            if (!(current instanceof AbstractContainerScreen<?> ordinary) || ordinary.getMenu() != menu
                || !matches(menu, message.kind())
                || !PRESENTATIONS.claim(owner, menu, menu.containerId, message.menuId(), message.sequence())) return;
            try {
                final JsonObject program = JsonParser.parseString(message.program()).getAsJsonObject();
                boolean nativeActions = program.has("native_actions");
                // Format 1 must not carry native actions, format 2 must; when present the flag has to be boolean true
                if (format == 1 && nativeActions || format == 2 && !nativeActions || nativeActions
                        && (!program.get("native_actions").isJsonPrimitive()
                        || !program.get("native_actions").getAsJsonPrimitive().isBoolean()
                        || !program.get("native_actions").getAsBoolean())) {
                    throw new IllegalArgumentException("Native inventory action capability differs");
                }
                // A missing condition_title throws here too; like every RuntimeException in this
                // block, it is only logged.
                if (!program.get("condition_title").getAsString().equals(message.conditionTitle())) {
                    throw new IllegalArgumentException("Native inventory condition identity differs");
                }
                var presentation = new Presentation(owner, menu, ordinary, message, ContainerUi.fromProgram(program), nativeActions);
                // awaiting_contents counts only for programs with native actions.
                boolean awaiting = nativeActions && program.has("awaiting_contents")
                    && program.get("awaiting_contents").getAsBoolean();
                Presentation ready = PRESENTATIONS.offer(owner, menu, menu.containerId, message.sequence(),
                    awaiting, ticks, presentation);
                // When offer returns null nothing is shown yet. contents() asks the controller
                // again for the same menu.
                if (ready != null) present(ready);
            } catch (RuntimeException error) {
                ViaFabricPlusBedrock.impl().logger().warn("Unsupported native inventory presentation; keeping ordinary controls", error);
            }
        });
    }

    public static void contents(ClientPacketListener owner, int menuId) {
        final Minecraft client = Minecraft.getInstance();
        if (!connected(owner) || client.player == null) return;
        final AbstractContainerMenu menu = client.player.containerMenu;
        // Contents for any menu other than the open one are ignored.
        if (menu.containerId != menuId) return;
        final Presentation presentation = PRESENTATIONS.contents(owner, menu, menuId, ticks);
        if (presentation != null) present(presentation);
    }

    private static void present(Presentation presentation) {
        final Minecraft client = Minecraft.getInstance();
        // Checked again because the presentation may have gone stale between offer and now.
        if (!current(presentation.owner, presentation.menu)
            || !(client.gui.screen() instanceof AbstractContainerScreen<?> ordinary)
            || ordinary.getMenu() != presentation.menu) return;
        final BedrockNativeContainerScreen screen = new BedrockNativeContainerScreen(presentation.owner,
            presentation.ordinary, client.player.getInventory(), presentation.ordinary.getTitle(),
            presentation.program, presentation.message.kind(), presentation.nativeActions,
            presentation.message.sequence());
        try {
            // Layout runs before the screen is shown, so a program that cannot be laid out fails
            // while the ordinary screen is still up.
            screen.prepare(client.font, screen.nativeViewport().width(), screen.nativeViewport().height());
            replace(screen);
            screen.activate();
        } catch (RuntimeException error) {
            failedPresentation(screen, error);
        }
    }

    /**
     * Once the native screen is visible it falls back itself. Otherwise it is discarded and the
     * ordinary screen is left alone.
     */
    static void failedPresentation(BedrockNativeContainerScreen screen, RuntimeException error) {
        if (Minecraft.getInstance().gui.screen() == screen) {
            screen.fallback(error);
        } else {
            screen.discard();
            ViaFabricPlusBedrock.impl().logger().warn("Unsupported native inventory presentation; keeping ordinary controls", error);
        }
    }

    static boolean matches(AbstractContainerMenu menu, ContainerUi.Kind kind) {
        // 36 player inventory slots follow the container slots. For example, a kind with 27
        // container slots needs a 63-slot menu.
        if (menu == null || menu.slots.size() != kind.containerSlots() + 36) return false;
        return switch (kind) {
            case CHEST_3_ROWS, CHEST_6_ROWS, ENDER_CHEST, BARREL -> menu instanceof ChestMenu chest
                && chest.getRowCount() * 9 == kind.containerSlots();
            // A shulker box may also arrive as a plain 3-row chest menu.
            case SHULKER_BOX -> menu instanceof ShulkerBoxMenu
                || menu instanceof ChestMenu chest && chest.getRowCount() == 3;
            case HOPPER -> menu instanceof HopperMenu;
            case DISPENSER, DROPPER -> menu instanceof DispenserMenu;
        };
    }

    private static boolean connected(ClientPacketListener owner) {
        final ClientPacketListener listener = Minecraft.getInstance().getConnection();
        // Requires the same listener instance and a connection that is still open.
        return owner != null && listener == owner && owner.getConnection().isConnected();
    }

    static boolean current(ClientPacketListener owner, AbstractContainerMenu menu) {
        final Minecraft client = Minecraft.getInstance();
        return connected(owner) && client.player != null && client.player.containerMenu == menu
            && PRESENTATIONS.current(owner, menu, menu.containerId);
    }

    static void replace(AbstractContainerScreen<?> screen) {
        final Minecraft client = Minecraft.getInstance();
        // The screen is swapped only if its menu is still the player's open menu. The finally
        // block clears replacing even if showing the screen throws.
        if (client.player == null || client.player.containerMenu != screen.getMenu()) return;
        replacing = screen.getMenu();
        try {
            client.setScreenAndShow(screen);
        } finally {
            replacing = null;
        }
    }

    public static boolean replacing(AbstractContainerMenu menu) {
        return replacing != null && replacing == menu;
    }

    private record Presentation(
        ClientPacketListener owner, AbstractContainerMenu menu, AbstractContainerScreen<?> ordinary,
        NativeContainerMessage message, ContainerUi program, boolean nativeActions) {
    }
}
