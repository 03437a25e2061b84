package example;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import com.viaversion.viafabricplus.bedrock.screen.container.BedrockNativeContainerScreen;
import com.viaversion.viafabricplus.bedrock.screen.container.BedrockNativeContainers;

import net.fabricmc.fabric.impl.client.ClientHost;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.BrewingStandMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.DispenserMenu;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.draberia.viabedrock.api.model.NativeContainerAction;
import net.draberia.viabedrock.api.model.NativeContainerData;
import net.draberia.viabedrock.api.model.NativeContainerMessage;
import net.draberia.viabedrock.api.model.NativeContainerStatus;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

/**
 * The example host's steps for native container screens (job 6), on the add-on's side: the game's
 * part (joining, opening a menu, clicks, keys, ticks) and the clientbound payloads whose producer
 * is outside the build, handed in through the Fabric host. After each step it prints the screen
 * shown; a native screen's slot boxes are printed once, as its hit testing finds them.
 */
public final class NativeContainerSteps {
    private static final Minecraft CLIENT = Minecraft.getInstance();
    private static final Map<String, Type<NativeContainerMessage>> MESSAGES = Map.of(
        "1", NativeContainerMessage.TYPE, "2", NativeContainerMessage.CURRENT_TYPE,
        "3", NativeContainerMessage.FAMILIES_TYPE, "4", NativeContainerMessage.WORKSTATIONS_TYPE);
    private static final Map<String, String> CHANNELS = Map.of(
        "1", NativeContainerMessage.CHANNEL, "2", NativeContainerMessage.CURRENT_CHANNEL,
        "3", NativeContainerMessage.FAMILIES_CHANNEL, "4", NativeContainerMessage.WORKSTATIONS_CHANNEL);
    /**
     * The game's item registry as far as the steps name items: raw ids in the order they are first named.
     */
    private static final Map<String, Integer> ITEM_IDS = new HashMap<>();
    private static Screen shown;

    private NativeContainerSteps() {
    }

    static void register(final BiConsumer<String, Step> steps) {
        final Map<String, Step> own = new LinkedHashMap<>();
        // open_menu <chest|large_chest|shulker_box|hopper|dispenser|brewing_stand> <menu id>: the server opens a menu.
        own.put("open_menu", args -> {
            final Inventory inventory = CLIENT.player.getInventory();
            final int id = Integer.parseInt(args[1]);
            final AbstractContainerMenu menu = switch (args[0]) {
                case "chest" -> new ChestMenu(id, inventory, 3);
                case "large_chest" -> new ChestMenu(id, inventory, 6);
                case "shulker_box" -> new ShulkerBoxMenu(id, inventory);
                case "hopper" -> new HopperMenu(id, inventory);
                case "dispenser" -> new DispenserMenu(id, inventory);
                case "brewing_stand" -> new BrewingStandMenu(id, inventory);
                default -> throw new IllegalArgumentException("Unknown menu " + args[0]);
            };
            CLIENT.player.containerMenu = menu;
            CLIENT.setScreenAndShow(new AbstractContainerScreen<>(menu, inventory, Component.literal(args[0])));
        });
        // put_item <slot> <item> <count> [name...]: the open menu's contents as the server sent them, that slot holding
        // the item; [name...] gives the item the retained Bedrock stack the translator keeps, naming it. The game's
        // handleContainerContent takes them, then its mixin's hook runs.
        own.put("put_item", args -> {
            final AbstractContainerMenu menu = CLIENT.player.containerMenu;
            final List<ItemStack> items = new ArrayList<>(menu.slots.stream().map(Slot::getItem).toList());
            items.set(Integer.parseInt(args[0]), item(args[1], Integer.parseInt(args[2]), args.length > 3 ? String.join(" ", Arrays.copyOfRange(args, 3, args.length)) : null));
            final ClientboundContainerSetContentPacket packet = new ClientboundContainerSetContentPacket(menu.containerId, items);
            CLIENT.getConnection().handleContainerContent(packet);
            BedrockNativeContainers.contents(CLIENT.getConnection(), packet.containerId());
        });
        // native_container <format 1-4> <menu id> <sequence> <KIND> <title key> <pack dir> [native] [data...]:
        // a container program exported from the pack for the kind, in that format.
        own.put("native_container", args -> {
            final ContainerUi.Kind kind = ContainerUi.Kind.valueOf(args[3]);
            final boolean nativeActions = args.length > 6 && args[6].equals("native");
            final List<Integer> data = Arrays.stream(args).skip(nativeActions ? 7 : 6).map(Integer::valueOf).toList();
            final String program = program(Path.of(args[5]), kind, args[4], nativeActions);
            deliver(CHANNELS.get(args[0]), MESSAGES.get(args[0]), new NativeContainerMessage(Integer.parseInt(args[1]), Long.parseLong(args[2]), kind, args[4], program, data.isEmpty() ? kind.initialData() : data));
        });
        // container_data <menu id> <sequence> <KIND> <values...>
        own.put("container_data", args -> deliver(NativeContainerData.CHANNEL, NativeContainerData.TYPE, new NativeContainerData(
            Integer.parseInt(args[0]), Long.parseLong(args[1]), ContainerUi.Kind.valueOf(args[2]), Arrays.stream(args).skip(3).map(Integer::valueOf).toList())));
        // container_status <menu id> <sequence> <accepted>
        own.put("container_status", args -> deliver(NativeContainerStatus.CHANNEL, NativeContainerStatus.TYPE, new NativeContainerStatus(
            Integer.parseInt(args[0]), Long.parseLong(args[1]), Boolean.parseBoolean(args[2]))));
        // click <x> <y> [button]: a mouse click on the shown screen, in GUI units (button 0 is the left one).
        own.put("click", args -> CLIENT.gui.screen().mouseClicked(new MouseButtonEvent(Double.parseDouble(args[0]), Double.parseDouble(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 0), false));
        // key <GLFW key code>: a key pressed on the shown screen (256 is Escape, 69 the inventory key).
        own.put("key", args -> CLIENT.gui.screen().keyPressed(new KeyEvent(Integer.parseInt(args[0]), 0, 0)));
        // client_tick [count]: client ticks.
        own.put("client_tick", args -> {
            for (int tick = 0; tick < (args.length > 0 ? Integer.parseInt(args[0]) : 1); tick++) ClientHost.tick();
        });
        own.forEach((name, step) -> steps.accept(name, words -> {
            step.run(words);
            printScreen();
        }));
    }

    static void printScreen() {
        final Screen screen = CLIENT.gui.screen();
        if (screen == shown) {
            return;
        }
        shown = screen;
        if (!(screen instanceof final AbstractContainerScreen<?> container)) {
            System.out.println("  screen none");
            return;
        }
        final AbstractContainerMenu menu = container.getMenu();
        System.out.println("  screen " + (screen instanceof BedrockNativeContainerScreen ? "native" : "vanilla") + " over "
            + menu.getClass().getSimpleName() + " " + menu.containerId + " \"" + screen.getTitle().getString() + "\"");
        if (screen instanceof final BedrockNativeContainerScreen nativeScreen) {
            // Slot boxes as the screen's hit testing finds them, probing each unit of the window.
            final Map<Integer, float[]> boxes = new LinkedHashMap<>();
            for (int y = 0; y < nativeScreen.height; y++) {
                for (int x = 0; x < nativeScreen.width; x++) {
                    final Slot slot = nativeScreen.nativeHoveredSlot(x + 0.5, y + 0.5);
                    if (slot == null) continue;
                    final float left = x;
                    final float top = y;
                    final float[] box = boxes.computeIfAbsent(slot.index, index -> new float[]{left, top, left, top});
                    box[2] = Math.max(box[2], x);
                    box[3] = Math.max(box[3], y);
                }
            }
            final StringBuilder line = new StringBuilder("  slot boxes (x,y wxh):");
            boxes.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
                final float[] box = entry.getValue();
                line.append(entry.getKey() % 9 == 0 ? "\n   " : "").append(String.format(" %d@%.0f,%.0f %.0fx%.0f", entry.getKey(), box[0], box[1], box[2] - box[0] + 1, box[3] - box[1] + 1));
            });
            System.out.println(line);
        }
    }

    /**
     * An item stack; with a name, it carries the retained Bedrock stack (version 2) whose user data
     * names it, as the translator's item rewriting leaves it in the custom data.
     */
    public static ItemStack item(final String id, final int count, final String name) {
        final ItemStack stack = new ItemStack(ITEM_IDS.computeIfAbsent(id, key -> ITEM_IDS.size() + 1), count);
        if (name != null) {
            final CompoundTag display = new CompoundTag();
            display.putString("Name", name);
            final CompoundTag userData = new CompoundTag();
            userData.put("display", display);
            final CompoundTag retained = new CompoundTag();
            retained.put("version", IntTag.valueOf(2));
            retained.put("item_id", IntTag.valueOf(1));
            retained.put("auxiliary_value", new ShortTag((short) 0));
            retained.put("block_runtime_id", IntTag.valueOf(0));
            retained.put("blocking_ticks", new LongTag(0));
            retained.put("can_place", new ListTag());
            retained.put("can_break", new ListTag());
            retained.put("user_data", userData);
            final CompoundTag custom = new CompoundTag();
            custom.putString("viabedrock:item_identifier", id);
            custom.put("viabedrock:item_stack", retained);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(custom));
        }
        return stack;
    }

    /**
     * A pack's JSON UI exported for a kind, as the translator sends it. The add-on's tests use it
     * with the sample pack too.
     */
    public static String program(final Path root, final ContainerUi.Kind kind, final String title, final boolean nativeActions) throws Exception {
        return new ContainerUi(ui(root)).exportProgram(kind, new ContainerUi.Title(title, true), nativeActions).toString();
    }

    /**
     * The JSON UI of the pack in root, as the translator loads it from the server's packs.
     */
    public static JsonUiProgram ui(final Path root) throws Exception {
        final Map<String, byte[]> files = new HashMap<>();
        try (Stream<Path> paths = Files.walk(root)) {
            for (final Path path : paths.filter(Files::isRegularFile).toList()) files.put(root.relativize(path).toString().replace('\\', '/'), Files.readAllBytes(path));
        }
        final ResourcePackStorage storage = new ResourcePackStorage(new UserConnection());
        storage.addPack(new ResourcePack(new Content(files)), true);
        return new JsonUiProgram(storage);
    }

    static <T> void deliver(final String channel, final Type<T> type, final T value) {
        final ByteBuf buffer = Unpooled.buffer();
        type.write(buffer, value);
        final boolean taken = ClientHost.receive(channel, ByteBufUtil.getBytes(buffer));
        System.out.println("  to client payload " + channel + (taken ? "" : " (no receiver)"));
    }

    @FunctionalInterface
    interface Step {
        void run(String[] args) throws Exception;
    }
}
