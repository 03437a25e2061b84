package com.viaversion.viafabricplus.bedrock.screen.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.viaversion.viaversion.api.minecraft.item.StructuredItem;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.libs.gson.JsonParser;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.impl.client.ClientHost;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.FurnaceMenu;
import net.draberia.viabedrock.api.model.NativeCookingMessage;
import net.draberia.viabedrock.api.model.NativeCookingProgress;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;

import example.ClientReset;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Job 7 through the add-on's start: native_cooking and native_cooking_progress reach BedrockNativeCooking through
 * the receivers its register() puts on each connection.
 */
@ExtendWith(ClientReset.class)
class BedrockNativeCookingTest {
    /**
     * A furnace screen whose panel shows the title, the three cooking slots and the recipes of the book's tab; an
     * empty smoker screen.
     */
    static final CookingUi UI = CookingUi.fromProgram(JsonParser.parseString("""
        {"definitions": {
          "furnace.furnace_screen": {"value": {"$screen_content": "furnace.furnace_panel"}},
          "furnace.furnace_panel": {"value": {"type": "panel", "controls": [
            {"title": {"type": "label", "text": "$container_title"}},
            {"slots": {"type": "grid", "collection_name": "container_items", "grid_item_template": "furnace.slot", "grid_dimensions": [3, 1]}},
            {"book": {"type": "grid", "collection_name": "recipe_items", "grid_item_template": "furnace.recipe", "grid_dimensions": [1, 2]}}]}},
          "furnace.slot": {"value": {"type": "image"}},
          "furnace.recipe": {"value": {"type": "button"}},
          "smoker.smoker_screen": {"value": {"$screen_content": "smoker.smoker_panel"}},
          "smoker.smoker_panel": {"value": {"type": "panel"}}},
         "globals": {}}""").getAsJsonObject());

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

    static NativeCookingMessage message(final CookingUi.Family family, final long sequence, final long updateSequence, final int cookingProgress) {
        final List<ContainerUi.Slot> slots = new ArrayList<>();
        for (int slot = 0; slot < 39; slot++) slots.add(new ContainerUi.Slot(slot, Map.of()));
        final CookingUi.Recipe beef = new CookingUi.Recipe(1, "minecraft:furnace_beef", 0, true, "cooked_beef", 1, Map.of("#container_item_background", new JsonPrimitive(1)));
        final CookingUi.Recipe glass = new CookingUi.Recipe(2, "minecraft:furnace_sand", 0, true, "glass", 0, Map.of());
        final CookingUi.Book book = new CookingUi.Book(2, false, 1, false, 1, 0, 1, "furnaceScreen.tab.food", "", new CookingUi.Selection("", -1), List.of(beef, glass), Set.of(1));
        final CookingUi.MenuView view = new CookingUi.MenuView(3, family, new ContainerUi.Title("Furnace", false), slots, Map.of(), new CookingUi.Progress(100, 200, cookingProgress, 200), book);
        return NativeCookingMessage.create(UI, view, sequence, updateSequence, 1, 1, 1, Map.of(1, new StructuredItem(880, 1), 2, new StructuredItem(190, 1)));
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
    void messageForTheOpenFurnaceIsKeptAndItsProgressFollows() {
        deliver(NativeCookingMessage.CHANNEL, NativeCookingMessage.TYPE, message(CookingUi.Family.FURNACE, 1, 1, 20));
        assertEquals(List.of(100, 200, 20, 200), shown());
        deliver(NativeCookingProgress.CHANNEL, NativeCookingProgress.TYPE, new NativeCookingProgress(3, 1, 1, 0, new CookingUi.Progress(99, 200, 21, 200)));
        assertEquals(List.of(99, 200, 21, 200), shown());
    }

    @Test
    void messagesForAnotherMenuOrFamilyAreIgnored() {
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
    void sequencesAndUpdateSequencesOnlyRise() {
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
    void progressForAClosedMenuIsDroppedAndDisconnectClears() {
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
