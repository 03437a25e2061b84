/*
 * Drives the native container screens with the example container pack. A vanilla screen is opened
 * on a menu and a NativeContainerMessage is delivered as a server would send it. Each test then
 * checks whether BedrockNativeContainerScreen replaced the vanilla screen, and which
 * NativeContainerAction packets the sink decoded. Messages carry a menu id, a sequence, a
 * container kind, a title key and a program built from the pack. The tests cover slot hit-testing,
 * take-one clicks gated by a status, the 100-tick fallback, data updates, waiting for menu
 * contents and drawing a frame.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.nio.file.Path;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockGuiItemOpacity;
import example.ClientReset;
import example.NativeContainerSteps;

import net.fabricmc.fabric.impl.client.ClientHost;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.BrewingStandMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.item.ItemStack;
import net.draberia.viabedrock.api.model.NativeContainerAction;
import net.draberia.viabedrock.api.model.NativeContainerData;
import net.draberia.viabedrock.api.model.NativeContainerMessage;
import net.draberia.viabedrock.api.model.NativeContainerStatus;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;

import org.joml.Vector2f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Job 6 through the add-on's start: native_container messages reach BedrockNativeContainers through
 * the receivers its register() puts on each connection, with the example's sample pack.
 */
@ExtendWith(ClientReset.class)
class BedrockNativeContainersTest {
    private static final Minecraft CLIENT = Minecraft.getInstance();
    /**
     * Every action the client sends, decoded by the sink in order.
     */
    private final List<NativeContainerAction> actions = new ArrayList<>();

    @BeforeEach
    void join() throws Exception {
        ClientHost.startMods();
        ClientHost.openPlay(7);
        ClientHost.setServerboundSink((channel, body) -> {
            if (channel.equals(NativeContainerAction.CHANNEL)) this.actions.add(NativeContainerAction.TYPE.read(Unpooled.wrappedBuffer(body)));
        });
    }

    @Test
    void aMessageForTheOpenMenuSwapsInTheNativeScreenAndAnotherMenuKeepsVanilla() throws Exception {
        final AbstractContainerScreen<?> hopper = open(new HopperMenu(2, CLIENT.player.getInventory()));
        // Menu id 2 matches the open hopper, but the message describes a three-row chest, so the
        // hopper screen stays.
        deliver(NativeContainerMessage.CURRENT_CHANNEL, NativeContainerMessage.CURRENT_TYPE, chest(2, 1));
        assertSame(hopper, CLIENT.gui.screen());

        final AbstractContainerScreen<?> chest = open(new ChestMenu(3, CLIENT.player.getInventory(), 3));
        // Sequence 2 for the open chest menu 3 replaces the screen with a native one over the same
        // menu.
        deliver(NativeContainerMessage.CURRENT_CHANNEL, NativeContainerMessage.CURRENT_TYPE, chest(3, 2));
        final BedrockNativeContainerScreen screen = assertInstanceOf(BedrockNativeContainerScreen.class, CLIENT.gui.screen());
        assertSame(chest.getMenu(), screen.getMenu());
        // The panel (176x166) is centred in the 427x240 window; slot 0 is its grid's first cell.
        assertSame(screen.getMenu().slots.get(0), screen.nativeHoveredSlot(125.5 + 7 + 1, 37 + 17 + 1));
        // One 18-pixel step right and down is row 1, column 1 of a nine-wide grid, so 9 + 1 = slot
        // 10.
        assertSame(screen.getMenu().slots.get(10), screen.nativeHoveredSlot(125.5 + 7 + 18 + 1, 37 + 17 + 18 + 1));
        // Swapping in the screen sent one activation for sequence 2 with no slot; the hopper
        // message sent nothing.
        assertEquals(List.of(action(2, NativeContainerAction.Mode.ACTIVATE, -1)), this.actions);
    }

    @Test
    void takeOneWaitsForTheStatusAndActivationFallsBackAfter100Ticks() throws Exception {
        // Take-one slots need a description of each item: the retained Bedrock stack's name gives one.
        final AbstractContainerScreen<?> undescribed = open(new ChestMenu(3, CLIENT.player.getInventory(), 3));
        // The stack has no name, so the message with sequence 1 leaves the vanilla screen in
        // place.
        undescribed.getMenu().slots.get(1).set(NativeContainerSteps.item("minecraft:apple", 5, null));
        deliver(NativeContainerMessage.CURRENT_CHANNEL, NativeContainerMessage.CURRENT_TYPE, chest(3, 1));
        assertSame(undescribed, CLIENT.gui.screen());
        // A fresh chest screen whose slot 1 holds a named apple, so sequence 2 can swap.
        open(new ChestMenu(3, CLIENT.player.getInventory(), 3)).getMenu().slots.get(1).set(NativeContainerSteps.item("minecraft:apple", 5, "Apple"));
        deliver(NativeContainerMessage.CURRENT_CHANNEL, NativeContainerMessage.CURRENT_TYPE, chest(3, 2));
        final BedrockNativeContainerScreen screen = (BedrockNativeContainerScreen) CLIENT.gui.screen();
        // x lands in column 1 and y in row 0, which is slot 1.
        final MouseButtonEvent slotOne = new MouseButtonEvent(125.5 + 7 + 18 + 1, 37 + 17 + 1, 0);
        screen.mouseClicked(slotOne, false);
        // The only action is the activation; the click sent nothing while take-one waits.
        assertEquals(1, this.actions.size());
        // Statuses for another sequence change nothing; the one for this presentation enables take-one.
        deliver(NativeContainerStatus.CHANNEL, NativeContainerStatus.TYPE, new NativeContainerStatus(3, 1, true));
        screen.mouseClicked(slotOne, false);
        assertEquals(1, this.actions.size());
        deliver(NativeContainerStatus.CHANNEL, NativeContainerStatus.TYPE, new NativeContainerStatus(3, 2, true));
        screen.mouseClicked(slotOne, false);
        // Now the click sends a take-one for slot 1 under sequence 2.
        assertEquals(action(2, NativeContainerAction.Mode.AUTO_PLACE_ONE, 1), this.actions.getLast());
        // Escape closes the screen.
        screen.keyPressed(new KeyEvent(256, 0, 0));
        assertNull(CLIENT.gui.screen());

        final AbstractContainerScreen<?> vanilla = open(new ChestMenu(3, CLIENT.player.getInventory(), 3));
        // Sequence 3 swaps in a new native screen over this vanilla one.
        deliver(NativeContainerMessage.CURRENT_CHANNEL, NativeContainerMessage.CURRENT_TYPE, chest(3, 3));
        // 99 ticks keep the native screen; the 100th brings back the same vanilla screen object
        // and sends a deactivation for sequence 3.
        for (int tick = 1; tick < 100; tick++) ClientHost.tick();
        assertInstanceOf(BedrockNativeContainerScreen.class, CLIENT.gui.screen());
        ClientHost.tick();
        assertSame(vanilla, CLIENT.gui.screen());
        assertEquals(action(3, NativeContainerAction.Mode.DEACTIVATE, -1), this.actions.getLast());
    }

    @Test
    void dataForAnotherMenuOrAStaleSequenceIsIgnored() throws Exception {
        open(new BrewingStandMenu(5, CLIENT.player.getInventory()));
        // Brewing stand menu 5 under sequence 4, delivered on the workstations channel with data
        // values 20 and 3.
        final NativeContainerMessage brewing = new NativeContainerMessage(5, 4, ContainerUi.Kind.BREWING_STAND, "container.brewing",
            program(ContainerUi.Kind.BREWING_STAND, "container.brewing", false), List.of(20, 3));
        deliver(NativeContainerMessage.WORKSTATIONS_CHANNEL, NativeContainerMessage.WORKSTATIONS_TYPE, brewing);
        final BedrockNativeContainerScreen screen = assertInstanceOf(BedrockNativeContainerScreen.class, CLIENT.gui.screen());
        // Menu 6 does not match the shown menu 5, so the data is refused.
        assertFalse(screen.updateData(CLIENT.getConnection(), new NativeContainerData(6, 4, ContainerUi.Kind.BREWING_STAND, List.of(10, 3))));
        // Sequence 3 is older than the shown 4.
        assertFalse(screen.updateData(CLIENT.getConnection(), new NativeContainerData(5, 3, ContainerUi.Kind.BREWING_STAND, List.of(10, 3))));
        // Menu and sequence both match, so the data is taken.
        assertTrue(screen.updateData(CLIENT.getConnection(), new NativeContainerData(5, 4, ContainerUi.Kind.BREWING_STAND, List.of(10, 3))));

        // Sequences only go up on a connection: an older presentation for a new menu is stale.
        final AbstractContainerScreen<?> chest = open(new ChestMenu(6, CLIENT.player.getInventory(), 3));
        // 4 is not above the 4 already used, so the chest stays vanilla; 5 then swaps it.
        deliver(NativeContainerMessage.CURRENT_CHANNEL, NativeContainerMessage.CURRENT_TYPE, chest(6, 4));
        assertSame(chest, CLIENT.gui.screen());
        deliver(NativeContainerMessage.CURRENT_CHANNEL, NativeContainerMessage.CURRENT_TYPE, chest(6, 5));
        assertInstanceOf(BedrockNativeContainerScreen.class, CLIENT.gui.screen());
    }

    @Test
    void aProgramAwaitingContentsShowsOnceTheMenuContentsArrive() throws Exception {
        final AbstractContainerScreen<?> chest = open(new ChestMenu(3, CLIENT.player.getInventory(), 3));
        final JsonObject program = JsonParser.parseString(program(ContainerUi.Kind.CHEST_3_ROWS, "container.chest", true)).getAsJsonObject();
        // Marks the program as waiting for the menu's contents before it is shown.
        program.addProperty("awaiting_contents", true);
        deliver(NativeContainerMessage.CURRENT_CHANNEL, NativeContainerMessage.CURRENT_TYPE, new NativeContainerMessage(3, 2, ContainerUi.Kind.CHEST_3_ROWS, "container.chest", program.toString()));
        assertSame(chest, CLIENT.gui.screen());
        // What the contents mixin does once the game handled the packet; contents of another menu change nothing.
        BedrockNativeContainers.contents(CLIENT.getConnection(), 4);
        assertSame(chest, CLIENT.gui.screen());
        BedrockNativeContainers.contents(CLIENT.getConnection(), 3);
        assertInstanceOf(BedrockNativeContainerScreen.class, CLIENT.gui.screen());
    }

    @Test
    void aFrameDrawsTheSceneWithEachItemAtItsSlotBox() throws Exception {
        open(new ChestMenu(3, CLIENT.player.getInventory(), 3)).getMenu().slots.get(1).set(NativeContainerSteps.item("minecraft:apple", 5, "Apple"));
        deliver(NativeContainerMessage.CURRENT_CHANNEL, NativeContainerMessage.CURRENT_TYPE, chest(3, 2));
        final List<String> drawn = new ArrayList<>();
        // The graphics as the item opacity mixin leaves them.
        final class Graphics extends GuiGraphicsExtractor implements IBedrockGuiItemOpacity {
            /**
             * Starts at 1; the screen may read and set it while drawing.
             */
            private float opacity = 1;

            @Override
            public float viaBedrock$getItemOpacity() {
                return this.opacity;
            }

            @Override
            public void viaBedrock$setItemOpacity(final float opacity) {
                this.opacity = opacity;
            }

            @Override
            public void item(final ItemStack stack, final int x, final int y) {
                // Records each item as its count and its position after the pose transform,
                // formatted as whole numbers.
                drawn.add(stack.getCount() + " at " + this.pose().transformPosition(new Vector2f(x, y)).toString(NumberFormat.getIntegerInstance()));
            }

            @Override
            public void text(final Font font, final Component text, final int x, final int y, final int color) {
                // Records each text as its plain string and its untransformed position.
                drawn.add(text.getString() + " at " + x + "," + y);
            }
        }
        ((BedrockNativeContainerScreen) CLIENT.gui.screen()).extractContents(new Graphics(), 0, 0, 0);
        assertInstanceOf(BedrockNativeContainerScreen.class, CLIENT.gui.screen());
        // The title label at its offset in the panel; slot 1's item centred in the grid's second cell.
        assertTrue(drawn.contains("Chest at 134,43"), drawn::toString);
        // y is 37 + 17 + 1 = 55; x is 125.5 + 7 + 18 + 1 = 151.5, which the integer format rounds
        // to 152.
        assertTrue(drawn.contains("5 at (152 55)"), drawn::toString);
    }

    private static NativeContainerAction action(final long sequence, final NativeContainerAction.Mode mode, final int slot) {
        // The first field is always 3 and the third always 0, the same in every action these tests
        // expect.
        return new NativeContainerAction(3, sequence, 0, mode, slot);
    }

    private static AbstractContainerScreen<?> open(final AbstractContainerMenu menu) {
        // Sets the player's open menu first, then shows a plain vanilla screen over it.
        CLIENT.player.containerMenu = menu;
        final AbstractContainerScreen<?> screen = new AbstractContainerScreen<>(menu, CLIENT.player.getInventory(), Component.literal("Menu"));
        CLIENT.setScreenAndShow(screen);
        return screen;
    }

    private static NativeContainerMessage chest(final int menuId, final long sequence) throws Exception {
        // Always a three-row chest titled container.chest, with native actions on.
        return new NativeContainerMessage(menuId, sequence, ContainerUi.Kind.CHEST_3_ROWS, "container.chest", program(ContainerUi.Kind.CHEST_3_ROWS, "container.chest", true));
    }

    private static String program(final ContainerUi.Kind kind, final String title, final boolean nativeActions) throws Exception {
        // Built from the example pack's files, at a path relative to the working directory.
        return NativeContainerSteps.program(Path.of("src/example/scripts/container-pack"), kind, title, nativeActions);
    }

    private static <T> void deliver(final String channel, final Type<T> type, final T value) {
        final ByteBuf buffer = Unpooled.buffer();
        type.write(buffer, value);
        ClientHost.receive(channel, ByteBufUtil.getBytes(buffer));
    }
}
