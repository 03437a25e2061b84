package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.minecraft.item.StructuredItem;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import example.NativeContainerSteps;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.fabricmc.fabric.impl.client.ClientHost;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.BlastFurnaceMenu;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.inventory.SmokerMenu;
import net.draberia.viabedrock.api.model.NativeCookingMessage;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;
import net.draberia.viabedrock.protocol.model.FurnaceOptions;

/**
 * The example host's part on the add-on's cooking side (jobs 7 and 12): it opens and closes cooking menus as the
 * game does, and prints the presentation BedrockNativeCooking keeps and the options BedrockFurnacePreferences keeps.
 * It sits in the add-on's package to read the kept presentation.
 */
public final class ExampleCooking {

    private ExampleCooking() {
    }

    /**
     * The server opened a cooking menu of the family (furnace, blast_furnace or smoker), and its screen is shown.
     */
    public static void open(final int menuId, final String family) {
        final AbstractContainerMenu menu = switch (family) {
            case "blast_furnace" -> new BlastFurnaceMenu(menuId);
            case "smoker" -> new SmokerMenu(menuId);
            default -> new FurnaceMenu(menuId);
        };
        final Minecraft client = Minecraft.getInstance();
        client.player.containerMenu = menu;
        client.setScreen(new AbstractContainerScreen<>(menu, client.player.getInventory(), Component.literal(family)) {
        });
        System.out.println("  " + family + " menu " + menuId + " open");
    }

    /**
     * The menu closes: the player's own menu is open again, no screen is shown, and a client tick runs.
     */
    public static void close() {
        final Minecraft client = Minecraft.getInstance();
        client.player.containerMenu = client.player.inventoryMenu;
        client.setScreen(null);
        ClientHost.tick();
        System.out.println("  menu closed");
    }

    /**
     * A native_cooking message for the menu's view with two recipes (beef, shown on the food tab, and sand), as the
     * translator builds it: its program is the pack's export for the family, or the text given instead of a pack.
     */
    public static NativeCookingMessage message(final int menuId, final CookingUi.Family family, final long sequence, final long updateSequence,
                                               final int cookingProgress, final String pack) throws Exception {
        final List<ContainerUi.Slot> slots = new ArrayList<>();
        for (int slot = 0; slot < 39; slot++) slots.add(new ContainerUi.Slot(slot, Map.of()));
        final CookingUi.Recipe beef = new CookingUi.Recipe(1, "minecraft:furnace_beef", 0, true, "cooked_beef", 1, Map.of("#container_item_background", new JsonPrimitive(1)));
        final CookingUi.Recipe glass = new CookingUi.Recipe(2, "minecraft:furnace_sand", 0, true, "glass", 0, Map.of());
        final CookingUi.Book book = new CookingUi.Book(2, false, 1, false, 1, 0, 1, "furnaceScreen.tab.food", "", new CookingUi.Selection("", -1), List.of(beef, glass), Set.of(1));
        final CookingUi.MenuView view = new CookingUi.MenuView(menuId, family, new ContainerUi.Title("container.furnace", true), slots, Map.of(),
            new CookingUi.Progress(100, 200, cookingProgress, 200), book);
        // The items the recipes make, by the game's raw ids.
        final Map<Integer, Item> previews = Map.of(1, new StructuredItem(880, 1), 2, new StructuredItem(190, 1));
        if (!Files.isDirectory(Path.of(pack))) return new NativeCookingMessage(menuId, sequence, updateSequence, 1, 1, 1, view, pack, previews);
        return NativeCookingMessage.create(new CookingUi(NativeContainerSteps.ui(Path.of(pack))), view, sequence, updateSequence, 1, 1, 1, previews);
    }

    /**
     * The kept presentation and the kept options, as the example host prints the add-on's state.
     */
    public static String describe() {
        final StringBuilder text = new StringBuilder();
        final NativeCookingPresentation presentation = BedrockNativeCooking.current();
        if (presentation == null) {
            text.append("presentation none");
        } else {
            final NativeCookingMessage message = presentation.message();
            final CookingUi.MenuView view = message.view();
            final JsonObject scene = presentation.resolve(view.menuId(), view.title().raw(), view.slots(), view.cursor(), false).scene();
            final List<Integer> recipes = new ArrayList<>();
            recipes(scene.getAsJsonObject("root"), recipes);
            text.append("presentation " + view.family() + " menu " + message.menuId() + " sequence " + message.sequence()
                + " update " + message.updateSequence() + " revision " + presentation.revision() + ", progress " + scene.get("container_data")
                + ", book tab " + view.book().tab() + " shows recipes " + recipes + ", previews " + new TreeMap<>(presentation.resolve(view.menuId(), "", view.slots(), view.cursor(), false).recipes()));
        }
        final var connection = Minecraft.getInstance().getConnection().getConnection();
        for (int family = 1; family <= 3; family++) {
            final FurnaceOptions options = BedrockFurnacePreferences.options(connection, family);
            if (options != null) text.append("; options " + options + ", revision " + BedrockFurnacePreferences.revision(connection));
        }
        return text.toString();
    }

    private static void recipes(final JsonObject node, final List<Integer> into) {
        if (node.has("recipe_id")) into.add(node.get("recipe_id").getAsInt());
        for (final JsonElement child : node.getAsJsonArray("children")) recipes(child.getAsJsonObject(), into);
    }
}
