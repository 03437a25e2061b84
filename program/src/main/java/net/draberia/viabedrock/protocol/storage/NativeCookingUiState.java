/*
 * Tracks the one cooking menu (furnace, blast furnace or smoker) open on a connection and
 * publishes its state to the client over two custom payload channels. begin binds the state to the
 * inventory tracker's current cooking container and its generation. update then chooses between a
 * full message built by snapshot and a lighter progress packet that carries only data properties.
 * The snapshot fields record what the last full message was built from, and currentAuthority
 * compares them with live state, so any difference forces a new full message. publish blocks
 * reentry, and clear drops the binding when the menu is no longer owned or publishing fails.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.logging.Level;

import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.api.model.NativeCookingControl;
import net.draberia.viabedrock.api.model.NativeCookingMessage;
import net.draberia.viabedrock.api.model.NativeCookingProgress;
import net.draberia.viabedrock.api.model.container.CookingRecipeCatalog;
import net.draberia.viabedrock.api.model.container.block.FurnaceContainer;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.api.resourcepack.ui.CookingNavigation;
import net.draberia.viabedrock.api.resourcepack.ui.CookingRecipeOrder;
import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FurnaceOptions;
import net.draberia.viabedrock.protocol.model.ItemCookingProperties;
import net.draberia.viabedrock.protocol.model.recipe.Recipe;
import net.draberia.viabedrock.protocol.model.recipe.ShapelessRecipe;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;

public final class NativeCookingUiState extends StoredObject {

    /**
     * Counts bindings made by begin and is copied into each message so client controls can be
     * matched to one binding; clear keeps it, so it keeps rising across menus.
     */
    private long sequence;
    private InventoryTracker inventoryOwner;
    private FurnaceContainer container;
    /**
     * The tracker's container generation when bound; ownsMenu requires it to still match, so a
     * reopened menu on the same container object counts as a different menu.
     */
    private long generation;
    private ContainerUi.Title title;
    private CookingRecipeCatalog catalog;
    private CookingUi ui;
    private FurnaceOptions options;
    private NativeCookingMessage message;
    /**
     * Copies of the station, player inventory and cursor items that the last full message was
     * built from; currentAuthority compares them element by element with the live arrays.
     */
    private BedrockItem[] stationItems;
    private BedrockItem[] playerItems;
    private BedrockItem[] cursorItems;
    /**
     * Data revision last sent; update emits a progress packet only when the container's data
     * revision differs from it.
     */
    private long dataRevision;
    /**
     * Set while a supplier runs so a nested publish call returns at once instead of sending out of
     * order.
     */
    private boolean publishing;

    public NativeCookingUiState(final UserConnection user) {
        super(user);
    }

    /**
     * All four conditions must hold: both payload channels registered, the client in PLAY, and
     * server-authoritative inventory.
     */
    public static boolean enabled(final UserConnection user) {
        final var channels = user.get(ChannelStorage.class);
        return channels != null
                && channels.hasChannel("viabedrock:native_cooking")
                && channels.hasChannel("viabedrock:native_cooking_progress")
                && user.getProtocolInfo().getClientState() == State.PLAY
                && user.get(GameSessionStorage.class).isInventoryServerAuthoritative();
    }

    /**
     * Does nothing when the storage is missing or the channels are not available.
     */
    public static void sendOpening(final UserConnection user, final ContainerUi.Title title) {
        final var state = user.get(NativeCookingUiState.class);
        if (state == null || !enabled(user)) return;
        state.publish(() -> state.begin(title));
    }

    /**
     * When the feature is no longer enabled the binding is cleared rather than left to go stale.
     */
    public static void sendUpdate(final UserConnection user) {
        final var state = user.get(NativeCookingUiState.class);
        if (state == null || state.container == null) return;
        if (enabled(user)) {
            state.publish(state::update);
        } else {
            state.clear();
        }
    }

    /**
     * Sends the wrapped packet first and cancels it so it is not sent a second time; the client
     * thus gets the container packet before the cooking update. An already cancelled wrapper only
     * triggers the update.
     */
    public static void after(final PacketWrapper wrapper) {
        final var state = wrapper.user().get(NativeCookingUiState.class);
        if (state == null || state.container == null) return;
        if (!wrapper.isCancelled()) {
            wrapper.send(BedrockProtocol.class);
            wrapper.cancel();
        }
        sendUpdate(wrapper.user());
    }

    /**
     * A null publication sends nothing. Publication holds exactly one of message or progress, and
     * that choice picks the channel. Any RuntimeException, including the IllegalStateException
     * from snapshot or family, clears the binding and is logged, and the finally block always
     * resets the guard.
     */
    private void publish(final Supplier<Publication> update) {
        if (this.publishing) return;
        this.publishing = true;
        try {
            final var publication = update.get();
            if (publication == null) return;
            final var packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
            if (publication.message != null) {
                packet.write(Types.STRING, "viabedrock:native_cooking");
                packet.write(NativeCookingMessage.TYPE, publication.message);
            } else {
                packet.write(Types.STRING, "viabedrock:native_cooking_progress");
                packet.write(NativeCookingProgress.TYPE, publication.progress);
            }
            packet.send(BedrockProtocol.class);
        } catch (final RuntimeException unsupported) {
            this.clear();
            ViaBedrock.getPlatform().getLogger().log(Level.WARNING, "Unable to publish native cooking presentation", unsupported);
        } finally {
            this.publishing = false;
        }
    }

    /**
     * Clears first, so a refused bind leaves no state behind. Binding needs a FurnaceContainer as
     * the current container, no pending close, and a sequence below Long.MAX_VALUE so the
     * increment cannot wrap.
     */
    public Publication begin(final ContainerUi.Title title) {
        this.clear();
        final var inventory = this.user().get(InventoryTracker.class);
        if (!(inventory.getCurrentContainer() instanceof final FurnaceContainer cooking)
                || inventory.getPendingCloseContainer() != null
                || this.sequence == Long.MAX_VALUE) {
            return null;
        }
        this.sequence++;
        this.inventoryOwner = inventory;
        this.container = cooking;
        this.generation = inventory.currentContainerGeneration();
        // A null title throws here; publish catches it and clears.
        this.title = Objects.requireNonNull(title);
        return this.update();
    }

    /**
     * Has three outcomes: clear and return null when the menu is lost, a full message when none
     * was sent or authority is stale, otherwise a progress packet only if data moved. Nothing is
     * published while the container's server revision is still 0.
     */
    public Publication update() {
        if (!this.ownsMenu()) {
            this.clear();
            return null;
        }
        if (this.container.serverRevision() == 0) return null;
        if (this.message == null || !this.currentAuthority()) {
            // The next full message would use updateSequence + 1, so at Long.MAX_VALUE the binding
            // is dropped instead of overflowing.
            if (this.message != null && this.message.updateSequence() == Long.MAX_VALUE) {
                this.clear();
                return null;
            }
            return new Publication(this.snapshot(), null);
        }
        // Example: the last message has update sequence 5 and data revision 7 was sent; when the
        // container reports 8, a progress packet carries the message's menu id, sequence, 5 and 8.
        if (this.dataRevision == this.container.serverDataRevision()) return null;
        this.dataRevision = this.container.serverDataRevision();
        return new Publication(null, new NativeCookingProgress(
                this.message.menuId(),
                this.message.sequence(),
                this.message.updateSequence(),
                this.dataRevision,
                CookingUi.Progress.fromProperties(this.container.getData())));
    }

    /**
     * A control from the client is accepted only if the live message is still authoritative and
     * the control equals the one rebuilt from that message for the same mode.
     */
    public boolean current(final NativeCookingControl control) {
        return this.message != null
                && this.currentAuthority()
                && NativeCookingControl.forMessage(this.message, control.mode()).equals(control);
    }

    /**
     * Compares by identity, so a replaced tracker or container object ends ownership even if its
     * contents look alike.
     */
    private boolean ownsMenu() {
        final var inventory = this.user().get(InventoryTracker.class);
        return this.container != null
                && inventory == this.inventoryOwner
                && inventory.getCurrentContainer() == this.container
                && inventory.currentContainerGeneration() == this.generation
                && inventory.getPendingCloseContainer() == null;
    }

    /**
     * Expects message to be non-null; both callers check that first. The cooking UI is compared by
     * identity, so reloading resource packs forces a fresh full message.
     */
    private boolean currentAuthority() {
        if (!this.ownsMenu() || this.catalog == null || !this.catalog.current(this.user().get(CraftingDataTracker.class))) {
            return false;
        }
        final var inventory = this.user().get(InventoryTracker.class);
        return this.container.serverRevision() == this.message.menuRevision()
                && inventory.getInventoryContainer().serverRevision() == this.message.inventoryRevision()
                && inventory.getHudContainer().serverRevision() == this.message.cursorRevision()
                && Arrays.equals(this.stationItems, this.container.getItems())
                && Arrays.equals(this.playerItems, inventory.getInventoryContainer().getItems())
                && Arrays.equals(this.cursorItems, inventory.getHudContainer().getItems())
                && Objects.equals(this.options, this.preferences())
                && this.ui == this.user().get(ResourcePackStorage.class).getCookingUi();
    }

    /**
     * Captures every input first, builds the message, then rechecks them all. Item conversion runs
     * in between and might change state. A change throws so publish clears, and fields are
     * assigned only after the check passes.
     */
    private NativeCookingMessage snapshot() {
        final var expectedContainer = this.container;
        final var expectedGeneration = this.generation;
        final var expectedSequence = this.sequence;
        final var inventory = this.user().get(InventoryTracker.class);
        final var items = this.user().get(ItemRewriter.class);
        final var catalog = this.container.recipeCatalog();
        final var ui = this.user().get(ResourcePackStorage.class).getCookingUi();
        final var options = this.preferences();
        final var stationItems = copy(this.container.getItems());
        final var playerItems = copy(inventory.getInventoryContainer().getItems());
        final var cursorItems = copy(inventory.getHudContainer().getItems());
        final var menuRevision = this.container.serverRevision();
        final var inventoryRevision = inventory.getInventoryContainer().serverRevision();
        final var cursorRevision = inventory.getHudContainer().serverRevision();
        final var filtering = options != null && options.filtering();
        final var recipes = new ArrayList<CookingUi.Recipe>();
        final var previews = new HashMap<Integer, Item>();
        final var categories = new HashMap<Integer, ItemCookingProperties.Category>();
        for (final var entry : catalog.entries()) {
            final Recipe recipe = entry.data().recipe();
            // The output is the first result of the recipe, taken as a ShapelessRecipe.
            final var output = ((ShapelessRecipe) recipe).getResults().getFirst();
            final var identifier = items.getItemRegistry().definition(output.identifier()).identifier();
            final var evaluation = this.container.recipeAvailability(catalog, entry.data(), filtering, true);
            recipes.add(new CookingUi.Recipe(
                    entry.id(),
                    recipe.getUniqueId(),
                    recipe.getPriority(),
                    entry.unlocked(),
                    identifier.substring(identifier.indexOf(':') + 1),
                    evaluation,
                    Map.of("#container_item_background", new JsonPrimitive(evaluation))));
            previews.put(entry.id(), items.javaItem(output.copy()));
            categories.put(entry.id(), items.cookingProperties(output).category());
        }
        final var ordered = CookingRecipeOrder.bookOrder(
                recipes,
                CookingUi.Recipe::uniqueId,
                CookingUi.Recipe::unlocked,
                CookingUi.Recipe::outputName,
                CookingUi.Recipe::priority);
        // The book holds the ordered recipes, and the message one preview for each of them.
        previews.keySet().retainAll(ordered.stream().map(CookingUi.Recipe::id).toList());
        final var food = count(ordered, categories, ItemCookingProperties.Category.FOOD);
        final var ordinary = count(ordered, categories, ItemCookingProperties.Category.ITEMS);
        final var blocks = count(ordered, categories, ItemCookingProperties.Category.BLOCKS);
        final var family = this.family();
        // A saved tab of 0 means none was chosen. A furnace takes the first tab CookingNavigation
        // offers for the category counts, and the other families start on tab 4.
        var tab = options == null ? 0 : options.leftTab();
        if (tab == 0) {
            tab = family == CookingUi.Family.FURNACE
                    ? CookingNavigation.tabs(false, food, ordinary, blocks).getFirst()
                    : 4;
        }
        final var visible = new HashSet<Integer>();
        for (final var recipe : ordered) {
            // Tab 4 shows every ordered recipe, tabs 1 to 3 show one category each, and tab 5 or
            // any other value shows none.
            if (tab == 4 || (tab >= 1 && tab <= 3 && categoryTab(categories.get(recipe.id())) == tab)) {
                visible.add(recipe.id());
            }
        }
        final var book = new CookingUi.Book(
                options == null ? 2 : options.layout(), 
                false, 
                tab, 
                filtering, 
                food, 
                ordinary, 
                blocks, 
                tabLabel(tab, family), 
                "", 
                new CookingUi.Selection("", -1), 
                ordered, 
                visible);
        // 39 slots: 3 station slots followed by 36 player slots.
        final var slots = new ArrayList<ContainerUi.Slot>(39);
        for (var slot = 0; slot < 3; slot++) slots.add(new ContainerUi.Slot(slot, presentation(stationItems[slot], false)));
        for (var slot = 0; slot < 36; slot++) {
            // Main inventory rows come first, the hotbar (inventory slots 0-8) last
            final var inventorySlot = slot < 27 ? slot + 9 : slot - 27;
            slots.add(new ContainerUi.Slot(slot + 3, presentation(playerItems[inventorySlot], false)));
        }
        final var view = new CookingUi.MenuView(
                Byte.toUnsignedInt(this.container.javaContainerId()),
                family,
                this.title, 
                slots, 
                presentation(cursorItems[0], true), 
                CookingUi.Progress.fromProperties(this.container.getData()), 
                book);
        final var next = NativeCookingMessage.create(
                ui,
                view,
                expectedSequence,
                this.message == null ? 1 : this.message.updateSequence() + 1,
                menuRevision,
                inventoryRevision,
                cursorRevision,
                previews);
        if (this.container != expectedContainer
                || this.generation != expectedGeneration
                || this.sequence != expectedSequence
                || !this.ownsMenu()
                || !catalog.current(this.user().get(CraftingDataTracker.class))
                || menuRevision != this.container.serverRevision()
                || inventoryRevision != inventory.getInventoryContainer().serverRevision()
                || cursorRevision != inventory.getHudContainer().serverRevision()
                || !Arrays.equals(stationItems, this.container.getItems())
                || !Arrays.equals(playerItems, inventory.getInventoryContainer().getItems())
                || !Arrays.equals(cursorItems, inventory.getHudContainer().getItems())
                || !Objects.equals(options, this.preferences())
                || ui != this.user().get(ResourcePackStorage.class).getCookingUi()) {
            throw new IllegalStateException("Cooking authority changed during item conversion");
        }
        // Only reached when nothing changed, so the recorded inputs match exactly what the message
        // describes.
        this.stationItems = stationItems;
        this.catalog = catalog;
        this.ui = ui;
        this.options = options;
        this.playerItems = playerItems;
        this.cursorItems = cursorItems;
        this.dataRevision = this.container.serverDataRevision();
        this.message = next;
        return next;
    }

    private FurnaceOptions preferences() {
        // Options are kept per family under keys 1, 2 and 3.
        return this.user().get(FurnaceOptionsStorage.class).options(switch (this.family()) {
            case FURNACE -> 1;
            case BLAST_FURNACE -> 2;
            case SMOKER -> 3;
        });
    }

    private CookingUi.Family family() {
        return switch (this.container.type()) {
            case FURNACE -> CookingUi.Family.FURNACE;
            case BLAST_FURNACE -> CookingUi.Family.BLAST_FURNACE;
            case SMOKER -> CookingUi.Family.SMOKER;
            // Thrown only for non-cooking container types; publish catches it and clears.
            default -> throw new IllegalStateException("Not a cooking menu");
        };
    }

    private static BedrockItem[] copy(final BedrockItem[] items) {
        // Maps each item through BedrockItem.copy into a new array, so the stored snapshot is a
        // different array from the container's.
        return Arrays.stream(items).map(BedrockItem::copy).toArray(BedrockItem[]::new);
    }

    private static int categoryTab(final ItemCookingProperties.Category category) {
        return switch (category) {
            case FOOD -> 1;
            case ITEMS -> 2;
            case BLOCKS -> 3;
        };
    }

    private static int count(
            final List<CookingUi.Recipe> recipes,
            final Map<Integer, ItemCookingProperties.Category> categories,
            final ItemCookingProperties.Category category) {
        // A recipe with no category entry maps to null and is counted in no category.
        return (int) recipes.stream().filter(recipe -> categories.get(recipe.id()) == category).count();
    }

    private static Map<String, JsonElement> presentation(final BedrockItem item, final boolean cursor) {
        // The cursor stack and slot stacks use different binding keys for the same count value.
        return Map.of(cursor ? "#inventory_selected_item_stack_count" : "#inventory_stack_count", new JsonPrimitive(item.amount()));
    }

    private static String tabLabel(final int tab, final CookingUi.Family family) {
        // Tab 4 is labelled as the family's filter: the smoker gets its own text and the other two
        // share the furnace text. Unknown tabs get an empty label.
        return switch (tab) {
            case 1 -> "furnaceScreen.tab.food";
            case 2 -> "furnaceScreen.tab.items";
            case 3 -> "furnaceScreen.tab.blocks";
            case 4 -> family == CookingUi.Family.SMOKER
                    ? "furnaceScreen.tab.search.filterSmoker"
                    : "furnaceScreen.tab.search.filterFurnace";
            case 5 -> "furnaceScreen.tab.inventory";
            default -> "";
        };
    }

    /**
     * Leaves sequence, generation, dataRevision and publishing untouched; begin sets the first two
     * on the next bind, and dataRevision is set again with the next full message.
     */
    public void clear() {
        this.inventoryOwner = null;
        this.container = null;
        this.title = null;
        this.catalog = null;
        this.ui = null;
        this.options = null;
        this.message = null;
        this.stationItems = null;
        this.playerItems = null;
        this.cursorItems = null;
    }

    /**
     * The compact constructor rejects both-null and both-set, so publish can branch on message
     * alone.
     */
    public record Publication(NativeCookingMessage message, NativeCookingProgress progress) {
        public Publication {
            if ((message == null) == (progress == null)) {
                throw new IllegalArgumentException("Cooking publication requires exactly one update");
            }
        }
    }
}
