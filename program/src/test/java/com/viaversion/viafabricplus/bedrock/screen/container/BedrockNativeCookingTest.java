package com.viaversion.viafabricplus.bedrock.screen.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.impl.client.ClientHost;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.FurnaceMenu;
import net.draberia.viabedrock.api.model.NativeCookingMessage;
import net.draberia.viabedrock.api.model.NativeCookingProgress;
import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;

import example.ClientReset;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Job 7 through the add-on's start: native_cooking and native_cooking_progress reach BedrockNativeCooking through
 * the receivers its register() puts on each connection, with programs exported from the example's sample pack.
 */
@ExtendWith(ClientReset.class)
class BedrockNativeCookingTest {
    @BeforeEach
    void join() throws Exception {
        ClientHost.startMods();
        ClientHost.openPlay(7);
        open(new FurnaceMenu(3));
    }

    static void open(final AbstractContainerMenu menu) {
        final Minecraft client = Minecraft.getInstance();
        client.player.containerMenu = menu;
        client.setScreen(new AbstractContainerScreen<>(menu, client.player.getInventory(), Component.literal("Furnace")) {
        });
    }

    static NativeCookingMessage message(final CookingUi.Family family, final long sequence, final long updateSequence, final int cookingProgress) throws Exception {
        return ExampleCooking.message(3, family, sequence, updateSequence, cookingProgress, family == CookingUi.Family.FURNACE ? "src/example/scripts/container-pack" : "{}");
    }

    static <T> boolean deliver(final String channel, final Type<T> type, final T value) {
        final ByteBuf buffer = Unpooled.buffer();
        type.write(buffer, value);
        return ClientHost.receive(channel, ByteBufUtil.getBytes(buffer));
    }

    /**
     * The cooking progress the kept presentation draws, as its scene's container data; null when none is kept.
     */
    static List<Integer> shown() {
        final NativeCookingPresentation presentation = BedrockNativeCooking.current();
        if (presentation == null) return null;
        final CookingUi.MenuView view = presentation.message().view();
        final List<Integer> data = new ArrayList<>();
        presentation.resolve(view.menuId(), "Furnace", view.slots(), view.cursor(), false).scene().getAsJsonArray("container_data").forEach(value -> data.add(value.getAsInt()));
        return data;
    }

    @Test
    void aMessageForTheShownFurnaceSwapsInTheNativeScreenThatFollowsItsProgress() throws Exception {
        final Minecraft client = Minecraft.getInstance();
        final Screen furnace = client.gui.screen();
        // A program that can't be resolved, then an older opening, leave the vanilla screen.
        deliver(NativeCookingMessage.CHANNEL, NativeCookingMessage.TYPE, ExampleCooking.message(3, CookingUi.Family.FURNACE, 2, 1, 20, "{}"));
        deliver(NativeCookingMessage.CHANNEL, NativeCookingMessage.TYPE, message(CookingUi.Family.FURNACE, 1, 1, 20));
        assertSame(furnace, client.gui.screen());
        deliver(NativeCookingMessage.CHANNEL, NativeCookingMessage.TYPE, message(CookingUi.Family.FURNACE, 3, 1, 20));
        final BedrockNativeContainerScreen screen = assertInstanceOf(BedrockNativeContainerScreen.class, client.gui.screen());
        assertSame(client.player.containerMenu, screen.getMenu());
        assertEquals(List.of(100, 200, 20, 200), shown());
        // Progress changes the presentation the shown screen draws, not the screen.
        deliver(NativeCookingProgress.CHANNEL, NativeCookingProgress.TYPE, new NativeCookingProgress(3, 3, 1, 0, new CookingUi.Progress(99, 200, 21, 200)));
        assertEquals(List.of(99, 200, 21, 200), shown());
        assertSame(screen, client.gui.screen());
    }

    @Test
    void messagesForAnotherMenuOrFamilyAreIgnored() throws Exception {
        // A menu of 39 slots that is no furnace, as a chest's would be with another slot count.
        open(new AbstractContainerMenu(3, 39) {
        });
        deliver(NativeCookingMessage.CHANNEL, NativeCookingMessage.TYPE, message(CookingUi.Family.FURNACE, 1, 1, 20));
        assertNull(shown());
        open(new FurnaceMenu(3));
        deliver(NativeCookingMessage.CHANNEL, NativeCookingMessage.TYPE, message(CookingUi.Family.SMOKER, 2, 1, 20));
        assertNull(shown());
        // Without the menu's screen shown the message is ignored too.
        Minecraft.getInstance().setScreen(null);
        deliver(NativeCookingMessage.CHANNEL, NativeCookingMessage.TYPE, message(CookingUi.Family.FURNACE, 3, 1, 20));
        assertNull(shown());
    }

    @Test
    void sequencesAndUpdateSequencesOnlyRise() throws Exception {
        deliver(NativeCookingMessage.CHANNEL, NativeCookingMessage.TYPE, message(CookingUi.Family.FURNACE, 2, 5, 20));
        // An older opening, and an update that is not newer, change nothing.
        deliver(NativeCookingMessage.CHANNEL, NativeCookingMessage.TYPE, message(CookingUi.Family.FURNACE, 1, 9, 30));
        deliver(NativeCookingMessage.CHANNEL, NativeCookingMessage.TYPE, message(CookingUi.Family.FURNACE, 2, 5, 40));
        assertEquals(20, shown().get(2));
        deliver(NativeCookingMessage.CHANNEL, NativeCookingMessage.TYPE, message(CookingUi.Family.FURNACE, 2, 6, 50));
        assertEquals(50, shown().get(2));
        // Progress must name the current update and a newer data revision.
        deliver(NativeCookingProgress.CHANNEL, NativeCookingProgress.TYPE, new NativeCookingProgress(3, 2, 5, 0, new CookingUi.Progress(0, 0, 60, 200)));
        deliver(NativeCookingProgress.CHANNEL, NativeCookingProgress.TYPE, new NativeCookingProgress(3, 2, 6, 4, new CookingUi.Progress(0, 0, 70, 200)));
        deliver(NativeCookingProgress.CHANNEL, NativeCookingProgress.TYPE, new NativeCookingProgress(3, 2, 6, 4, new CookingUi.Progress(0, 0, 80, 200)));
        assertEquals(70, shown().get(2));
        // A new opening replaces the presentation.
        deliver(NativeCookingMessage.CHANNEL, NativeCookingMessage.TYPE, message(CookingUi.Family.FURNACE, 3, 1, 90));
        assertEquals(90, shown().get(2));
    }

    @Test
    void progressForAClosedMenuIsDroppedAndDisconnectClears() throws Exception {
        deliver(NativeCookingMessage.CHANNEL, NativeCookingMessage.TYPE, message(CookingUi.Family.FURNACE, 4, 1, 20));
        final Minecraft client = Minecraft.getInstance();
        client.player.containerMenu = client.player.inventoryMenu;
        ClientHost.tick();
        deliver(NativeCookingProgress.CHANNEL, NativeCookingProgress.TYPE, new NativeCookingProgress(3, 4, 1, 0, new CookingUi.Progress(0, 0, 30, 200)));
        // Reopening the same menu id brings back no presentation; the tick ended the session.
        open(new FurnaceMenu(3));
        assertNull(shown());
        // After a disconnect the sequences start over: sequence 1 is accepted on the new connection.
        deliver(NativeCookingMessage.CHANNEL, NativeCookingMessage.TYPE, message(CookingUi.Family.FURNACE, 5, 1, 20));
        ClientHost.disconnect();
        ClientHost.openPlay(7);
        open(new FurnaceMenu(3));
        assertNull(shown());
        deliver(NativeCookingMessage.CHANNEL, NativeCookingMessage.TYPE, message(CookingUi.Family.FURNACE, 1, 1, 20));
        assertNotNull(shown());
    }
}
