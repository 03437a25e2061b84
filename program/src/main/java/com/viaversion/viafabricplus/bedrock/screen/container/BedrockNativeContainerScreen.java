/*
 * Replaces an ordinary container screen with a Bedrock-style scene that shares the same menu, and
 * keeps the ordinary screen ready to swap back in. refresh turns the menu's slots and carried
 * stack into a resolved JSON scene, then parses and lays it out. From that layout it derives slot
 * geometry, which hover and click handling use in place of vanilla slot positions. containerTick
 * reruns refresh when items, presentation data, the showTags game rule or images change, and
 * extractContents re-derives the draws every frame and paints them in layer order. In subset mode,
 * clicks become AUTO_PLACE_ONE packets only after the server accepts an ACTIVATE handshake.
 * Runtime failures in refresh, drawing or activation go to fallback, which deactivates, logs and
 * restores the ordinary screen if this one still owns the menu.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.google.gson.JsonElement;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockGuiItemOpacity;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiAnimationLifecycle;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiAnimations;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiImages;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiLayout;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiPresentation;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiRenderer;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScreen;
import com.viaversion.viafabricplus.injection.access.core.IConnection;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.draberia.viabedrock.api.model.NativeContainerAction;
import net.draberia.viabedrock.api.model.NativeContainerData;
import net.draberia.viabedrock.api.model.NativeContainerStatus;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.protocol.storage.GameRulesStorage;
import org.lwjgl.glfw.GLFW;

public final class BedrockNativeContainerScreen extends AbstractContainerScreen<AbstractContainerMenu> implements NativeUiScreen {
    /**
     * Renderer names handed to the scene parser. extractContents gives the item, progress bar,
     * flying item and live horse renderers their own paths; hover_text_renderer falls through to
     * the generic renderer draw.
     */
    static final Set<String> RENDERERS = Set.of(
        "inventory_item_renderer",
        "hover_text_renderer",
        "progress_bar_renderer",
        "flying_item_renderer",
        "live_horse_renderer"
    );

    private final ClientPacketListener owner;
    /**
     * Screen whose menu this one shares; fallback puts it back in place of this screen.
     */
    private final AbstractContainerScreen<?> ordinary;
    private final NativeInventoryPresentation presentation;
    /**
     * When false, the action scope stays non-subset, so clicks go through vanilla handling and
     * activate never sends anything.
     */
    private final boolean nativeActions;
    /**
     * Must equal the sequence on incoming data and status messages, and is sent with every action
     * packet, so stale messages from another opening are ignored.
     */
    private final long sequence;
    private final LongSupplier clock;
    /**
     * Every entry point checks this first. Once it returns false the screen stops reacting, and
     * refresh throws.
     */
    private final BooleanSupplier currentOwner;
    /**
     * Starts as a non-subset scope with no slots; refresh replaces it on each run.
     */
    private ContainerUi.ActionScope actionScope = new ContainerUi.ActionScope(false, Set.of(), Set.of());
    private boolean activated;
    /**
     * Set by activate and cleared when the server answers or when the screen deactivates; while it
     * is set, containerTick counts activationTicks toward the timeout.
     */
    private boolean activationPending;
    private int activationTicks;

    private final NativeUiImages images = new NativeUiImages();
    private NativeUiRenderer renderer;
    private NativeUiScene.Node scene;
    private NativeUiAnimationLifecycle lifecycle;
    private long animationStarted;
    private long layoutRevision;
    private NativeUiLayout.Box root;
    private NativeContainerGeometry geometry;
    /**
     * Draw list from the latest layout or frame; mouseClicked hit-tests it and extractContents
     * paints it.
     */
    private List<NativeUiPresentation.Draw> draws = List.of();
    /**
     * Stays -1 until the first refresh records the presentation's real revision.
     */
    private long previousPresentationRevision = -1L;
    private Map<Integer, ItemStack> recipePreviews = Map.of();
    private List<ItemStack> previous = List.of();
    private ItemStack previousCarried = ItemStack.EMPTY;
    private boolean fallingBack;
    private final NativeContainerScroll scroll = new NativeContainerScroll();
    private final NativeInventoryFlights flights = new NativeInventoryFlights();
    /**
     * Decorations captured by nativeDecorations while a slot item draws, keyed by slot index.
     * Later count and progress boxes in the same frame read them, and the map is cleared at the
     * start of every frame.
     */
    private final Map<Integer, Preview> previews = new HashMap<>();
    /**
     * Screen position and scale of each slot's first collection box, fed to the flight tracker so
     * moved items can animate between slots.
     */
    private final Map<Integer, NativeInventoryFlights.Anchor> anchors = new HashMap<>();
    private NativeUiScene.Node flightOwner;
    /**
     * Identity-based set, so a node is matched by instance and not by equal contents. Nodes in it
     * are skipped when drawing.
     */
    private final Set<NativeUiScene.Node> vanillaCursor = Collections.newSetFromMap(new IdentityHashMap<>());
    private Slot drawingSlot;
    private long imageRevision;
    /**
     * Tri-state game rule value; null means the connection, its storage or a Boolean rule value
     * was unavailable.
     */
    private Boolean showTags;

    BedrockNativeContainerScreen(
        final ClientPacketListener owner,
        final AbstractContainerScreen<?> ordinary,
        final Inventory playerInventory,
        final Component title,
        final ContainerUi program,
        final ContainerUi.Kind kind,
        final boolean nativeActions,
        final long sequence,
        final List<Integer> initialData
    ) {
        // Defaults the animation clock to System.nanoTime, so animation and flight times are in
        // nanoseconds.
        this(owner, ordinary, playerInventory, title, program, kind, nativeActions, sequence, initialData, System::nanoTime);
    }

    BedrockNativeContainerScreen(
        final ClientPacketListener owner,
        final AbstractContainerScreen<?> ordinary,
        final Inventory playerInventory,
        final Component title,
        final ContainerUi program,
        final ContainerUi.Kind kind,
        final boolean nativeActions,
        final long sequence,
        final List<Integer> initialData,
        final LongSupplier clock
    ) {
        // Wraps the raw container UI program and initial data in a NativeContainerPresentation.
        // Only that presentation type later accepts updateData.
        this(
            owner,
            ordinary,
            playerInventory,
            title,
            new NativeContainerPresentation(program, kind, initialData),
            nativeActions,
            sequence,
            clock
        );
    }

    BedrockNativeContainerScreen(
        final ClientPacketListener owner,
        final AbstractContainerScreen<?> ordinary,
        final Inventory playerInventory,
        final Component title,
        final NativeInventoryPresentation presentation,
        final boolean nativeActions,
        final long sequence,
        final LongSupplier clock
    ) {
        // By default the screen counts as current only while BedrockNativeContainers reports this
        // owner and menu as current.
        this(owner, ordinary, playerInventory, title, presentation, nativeActions, sequence, clock,
            () -> BedrockNativeContainers.current(owner, ordinary.getMenu()));
    }

    BedrockNativeContainerScreen(
        final ClientPacketListener owner,
        final AbstractContainerScreen<?> ordinary,
        final Inventory playerInventory,
        final Component title,
        final NativeInventoryPresentation presentation,
        final boolean nativeActions,
        final long sequence,
        final LongSupplier clock,
        final BooleanSupplier currentOwner
    ) {
        // Passes the ordinary screen's menu, so slot state, carried stack and clicks act on the
        // very object the ordinary screen uses.
        super(ordinary.getMenu(), playerInventory, title);
        this.ordinary = ordinary;
        this.owner = owner;
        this.presentation = presentation;
        this.nativeActions = nativeActions;
        this.sequence = sequence;
        this.clock = clock;
        this.currentOwner = currentOwner;
    }

    boolean updateData(final ClientPacketListener owner, final NativeContainerData data) {
        // Rejects data for another connection, another menu id, another opening sequence, another
        // presentation type or another container kind. The false result tells the caller the data
        // was not applied.
        if (owner != this.owner || !this.current() || data.menuId() != this.menu.containerId
            || data.sequence() != this.sequence
            || !(this.presentation instanceof final NativeContainerPresentation container)
            || data.kind() != container.kind()) {
            return false;
        }
        // Only stores the data; the next containerTick sees the presentation revision change and
        // refreshes.
        container.data(data.data());
        return true;
    }

    /**
     * Sizes the screen and builds a fresh renderer without going through init. The old renderer is
     * closed first so its resources are released before being replaced.
     */
    void prepare(final Font font, final int width, final int height) {
        this.width = width;
        this.height = height;
        if (this.renderer != null) {
            this.renderer.close();
        }
        this.renderer = new NativeUiRenderer(font, this.images);
        this.refresh();
    }

    @Override
    protected void init() {
        super.init();
        // The scene is laid out over the full width and height from the origin, so the vanilla
        // container offset is zeroed to keep slot coordinates in the same space.
        this.leftPos = 0;
        this.topPos = 0;
        if (this.renderer != null) {
            this.renderer.close();
        }
        this.renderer = new NativeUiRenderer(this.font, this.images);
        this.refresh();
    }

    private boolean current() {
        return this.currentOwner.getAsBoolean();
    }

    /**
     * Throws instead of returning when the screen is not current. Callers reach it through
     * refreshSafely or init, and refreshSafely turns any exception into a fallback.
     */
    private void refresh() {
        if (!this.current()) {
            throw new IllegalStateException("Native inventory no longer owns the current menu");
        }
        this.renderer.reset();
        this.showTags = this.showTags();
        // Each slot is paired with its item presentation values; the false flag marks these as
        // slot items, while the carried stack below is built with true.
        final List<ContainerUi.Slot> slots = new ArrayList<>();
        for (final Slot slot : this.menu.slots) {
            slots.add(new ContainerUi.Slot(slot.index, NativeInventoryItemPresentation.values(slot.getItem(), false, this.showTags)));
        }
        final NativeInventoryPresentation.Frame frame = this.presentation.resolve(
                this.menu.containerId,
                this.title.getString(),
                slots,
                NativeInventoryItemPresentation.values(this.menu.getCarried(), true, this.showTags),
                this.showTags
        );
        final JsonObject resolved = frame.scene();
        this.recipePreviews = frame.recipes();
        // Without native actions the scope is forced to non-subset, which keeps vanilla click
        // handling and makes activate a no-op.
        this.actionScope = this.nativeActions
            ? ContainerUi.actionScope(resolved, frame.containerSlots())
            : new ContainerUi.ActionScope(false, Set.of(), Set.of());
        if (this.nativeActions) {
            // Each slot the action scope references must carry a "#hover_text" presentation key,
            // otherwise the scene is refused and refresh throws.
            for (final int slot : this.actionScope.referencedSlots()) {
                if (!slots.get(slot).presentation().containsKey("#hover_text")) {
                    throw new IllegalArgumentException("Unsupported native manual item description");
                }
            }
        }
        this.scene = NativeUiScene.parse(resolved.toString(), RENDERERS).root();
        // The first refresh starts the animation clock and fires the entrance event at time 0.
        // Later refreshes hand the new root to the existing lifecycle at the current time, so
        // running animations continue.
        if (this.lifecycle == null) {
            this.animationStarted = this.clock.getAsLong();
            this.lifecycle = new NativeUiAnimationLifecycle(this.scene);
            this.lifecycle.animations().event(this.scene, "screen.entrance_push", 0L);
        } else {
            this.lifecycle.replaceRoot(this.scene, this.animationTime());
        }
        // Passing -1,-1 as the pointer means a box counts as hovered during refresh only if it
        // covers that point.
        this.layout(this.animationTime(), -1, -1);
        // Validation pass over the laid-out draws: an item box with the inactive filter throws.
        // Progress quads are built at scale 1 and the result is discarded; the draw pass builds
        // them again with the real GUI scale.
        for (final NativeUiPresentation.Draw draw : this.draws) {
            final NativeUiScene.Node node = draw.box().node();
            final String renderer = node.string("renderer", "");
            if (renderer.equals("inventory_item_renderer") && node.flag("disabled_filter_visible", false)) {
                throw new IllegalArgumentException("Unsupported native inactive-item filter");
            }
            if (renderer.equals("progress_bar_renderer")) {
                NativeInventoryProgress.quads(draw.box(), draw.alpha(), 1);
            }
        }
        // Copies snapshot the slot stacks, so later changes to the live stacks show up as
        // differences in containerTick.
        final List<ItemStack> current = this.menu.slots.stream().map(slot -> slot.getItem().copy()).toList();
        // The first refresh has no previous snapshot, so no flights start on opening. Later
        // refreshes diff old and new stacks against the anchors the layout above just rebuilt.
        if (!this.previous.isEmpty()) {
            this.flights.update(this.previous, current, this.anchors, this.clock.getAsLong());
        }
        this.previous = current;
        this.previousCarried = this.menu.getCarried().copy();
        this.previousPresentationRevision = this.presentation.revision();
        this.imageRevision = this.images.revision();
        // Once the server has accepted a subset scope, a refresh that produces a non-subset scope
        // is refused.
        if (this.activated && !this.actionScope.subset()) {
            throw new IllegalArgumentException("Native inventory action scope changed");
        }
    }

    /**
     * Elapsed clock time since the first refresh; for example, a start of 1000 and a clock of 1500
     * give 500.
     */
    private long animationTime() {
        return this.clock.getAsLong() - this.animationStarted;
    }

    /**
     * Fires the active event on the scroll target, and the released event too when the scroll has
     * settled, as after a wheel step or a drag release. Does nothing before a lifecycle exists.
     */
    private void scrollAnimation(final boolean settled) {
        final NativeUiScene.Node target = this.scroll.animationTarget();
        if (target == null || this.lifecycle == null) {
            return;
        }
        final long now = this.animationTime();
        this.lifecycle.animations().event(target, "scrollbar.active", now);
        if (settled) {
            this.lifecycle.animations().event(target, "scrollbar.released", now);
        }
    }

    /**
     * Each pass advances animations to now, lays the scene out with current scroll offsets, then
     * rebuilds draws, geometry, cursor nodes, flight anchors and the flight owner from scratch.
     */
    private void layout(final long now, final double pointerX, final double pointerY) {
        final NativeUiAnimations animations = this.lifecycle.animations();
        this.lifecycle.advance(now);
        this.renderer.prepare(this.scene);
        this.root = new NativeUiLayout(this.renderer, animations).layout(this.scene, this.width, this.height, this.scroll.offsets(this.scene));
        // A box counts as hovered when its visible bounds contain the pointer, and its opacity
        // comes from the animations at now.
        this.draws = NativeUiPresentation.draws(this.root, box -> box.visibleBounds().contains(pointerX, pointerY), node -> animations.opacityAt(node, now));
        this.geometry = new NativeContainerGeometry(this.draws, this.menu.slots.size());
        this.requireCoverage();
        this.vanillaCursor.clear();
        // Cursor-following nodes and anchors are recomputed from the new box tree, since the
        // previous tree's nodes no longer match.
        this.cursor(this.root, false);
        this.anchors.clear();
        this.flightOwner = null;
        this.anchors(this.root);
        // Recording the revision lets extractContents detect when animations need a new layout.
        this.layoutRevision = animations.layoutRevision();
    }

    /**
     * In subset mode only the slots in the authored scope must be covered and input mappings are
     * checked; otherwise every menu slot must be covered.
     */
    private void requireCoverage() {
        if (this.actionScope.subset()) {
            this.geometry.requireAuthoredCoverage(this.actionScope.slots(), this.menu.slots.size());
            this.requireSubsetMappings();
        } else {
            this.geometry.requireComplete(this.menu.slots.size());
        }
    }

    /**
     * Java binds && tighter than ||, so a mapping passes if it targets container_slot_hovered, or
     * if it targets container_auto_place_one as a pressed mapping from menu_select or menu_ok. For
     * example, a pressed menu_ok to auto_place_one passes, a released one throws.
     */
    private void requireSubsetMappings() {
        for (final NativeUiPresentation.Draw draw : this.draws) {
            if (!draw.box().node().properties().has("inventory_actions")) {
                continue;
            }
            for (final JsonElement value : draw.box().node().properties().getAsJsonArray("inventory_actions")) {
                final com.google.gson.JsonObject mapping = value.getAsJsonObject();
                final String target = mapping.get("to_button_id").getAsString();
                if (target.equals("button.container_slot_hovered")
                    || target.equals("button.container_auto_place_one")
                        && mapping.get("mapping_type").getAsString().equals("pressed")
                        && Set.of("button.menu_select", "button.menu_ok").contains(mapping.get("from_button_id").getAsString())) {
                    continue;
                }
                throw new IllegalArgumentException("Unsupported native subset input mapping");
            }
        }
    }

    /**
     * Only a current subset screen with native actions asks the server to activate; slot -1 means
     * the action is not tied to any slot.
     */
    void activate() {
        if (!this.current() || !this.actionScope.subset() || !this.nativeActions) {
            return;
        }
        this.activationPending = true;
        this.activationTicks = 0;
        this.send(NativeContainerAction.Mode.ACTIVATE, -1);
    }

    void activationResult(final ClientPacketListener owner, final NativeContainerStatus status) {
        // Ignores answers for another connection or menu, for a stale sequence, or arriving when
        // no activation is pending.
        if (owner != this.owner || !this.current() || !this.activationPending || status.menuId() != this.menu.containerId
            || status.sequence() != this.sequence) {
            return;
        }
        // A rejection abandons the native screen entirely instead of leaving clicks with nothing
        // to send.
        if (!status.accepted()) {
            this.fallback(new IllegalArgumentException("Server rejected native inventory action scope"));
            return;
        }
        this.activationPending = false;
        this.activated = true;
    }

    /**
     * The packet carries the menu's state id next to the container id and sequence, and is skipped
     * once the screen is no longer current.
     */
    private void send(final NativeContainerAction.Mode mode, final int slot) {
        if (!this.current()) {
            return;
        }
        ClientPlayNetworking.send(new NativeContainerActionPayload(new NativeContainerAction(
            this.menu.containerId,
            this.sequence,
            this.menu.getStateId(),
            mode,
            slot
        )));
    }

    /**
     * Tells the server to drop the activation only if one was requested. The flags are cleared in
     * finally, so a failed send still leaves the screen inactive.
     */
    private void deactivate() {
        try {
            if (this.activated || this.activationPending) {
                this.send(NativeContainerAction.Mode.DEACTIVATE, -1);
            }
        } finally {
            this.activated = false;
            this.activationPending = false;
        }
    }

    /**
     * Follows the connection to the game rule storage, returning null at the first missing step or
     * when the rule value is not a Boolean.
     */
    private Boolean showTags() {
        if (!(this.owner.getConnection() instanceof final IConnection connection)) {
            return null;
        }
        final UserConnection user = connection.viaFabricPlus$getUserConnection();
        final GameRulesStorage storage = user == null ? null : user.get(GameRulesStorage.class);
        final Object value = storage == null ? null : storage.getGameRule("showTags");
        return value instanceof final Boolean tags ? tags : null;
    }

    /**
     * Called once per tick. Sets of changes that alter the scene trigger a refresh, and an
     * activation still pending on its 100th tick triggers fallback.
     */
    protected void containerTick() {
        if (!this.current()) {
            return;
        }
        // activate resets the counter to 0, so the 100th tick after it with no answer falls back.
        if (this.activationPending && ++this.activationTicks >= 100) {
            this.fallback(new IllegalStateException("Native inventory activation timed out"));
            return;
        }
        // Cheap checks come first: a presentation revision change, a different slot count or a
        // different carried stack.
        boolean changed = this.presentation.revision() != this.previousPresentationRevision
            || this.previous.size() != this.menu.slots.size()
            || !ItemStack.matches(this.previousCarried, this.menu.getCarried());
        // The per-slot comparison stops at the first mismatch because the loop condition checks
        // changed.
        for (int i = 0; !changed && i < this.previous.size(); i++) {
            changed = !ItemStack.matches(this.previous.get(i), this.menu.slots.get(i).getItem());
        }
        // Objects.equals treats two nulls as equal, so an unavailable rule on both reads causes no
        // refresh.
        if (changed || !Objects.equals(this.showTags, this.showTags()) || this.images.revision() != this.imageRevision) {
            this.refreshSafely();
        }
    }

    /**
     * Any runtime failure in refresh abandons the native screen rather than propagating into the
     * client.
     */
    private void refreshSafely() {
        try {
            this.refresh();
        } catch (final RuntimeException exception) {
            this.fallback(exception);
        }
    }

    /**
     * Resolves a point through the native geometry; a point over no slot or over an inactive slot
     * gives null.
     */
    public Slot nativeHoveredSlot(final double x, final double y) {
        if (!this.current() || this.geometry == null) {
            return null;
        }
        final int index = this.geometry.hovered(x, y);
        return index >= 0 && this.menu.slots.get(index).isActive() ? this.menu.slots.get(index) : null;
    }

    /**
     * Slot hover test in native coordinates, false before the first layout or once the screen is
     * no longer current.
     */
    public boolean nativeIsHovering(final Slot slot, final double x, final double y) {
        return this.current() && this.geometry != null && this.geometry.contains(slot.index, x, y);
    }

    /**
     * Per-frame render: advances animations and relayouts only when their layout revision moved.
     * Draws, geometry and the hovered slot are rebuilt for the current mouse every frame, then
     * boxes are painted under a scissor.
     */
    public void extractContents(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float deltaTickProgress) {
        if (!this.current() || this.geometry == null) {
            return;
        }
        try {
            final long now = this.animationTime();
            this.lifecycle.advance(now);
            if (this.lifecycle.animations().layoutRevision() != this.layoutRevision) {
                this.layout(now, mouseX, mouseY);
            }
            // Rebuilt every frame even without a relayout, because hover state and animated
            // opacity depend on the current mouse and time.
            this.draws = NativeUiPresentation.draws(this.root, box -> box.visibleBounds().contains(mouseX, mouseY), node -> this.lifecycle.animations().opacityAt(node, now));
            this.geometry = new NativeContainerGeometry(this.draws, this.menu.slots.size());
            this.requireCoverage();
            // Setting the inherited hoveredSlot lets vanilla hover handling follow the native
            // geometry.
            this.hoveredSlot = this.nativeHoveredSlot(mouseX, mouseY);
            final List<NativeUiPresentation.Draw> ordered = new ArrayList<>(this.draws);
            // List.sort is stable, so boxes on equal layers keep their draw-list order, and higher
            // layers paint later, on top.
            ordered.sort(Comparator.comparingDouble(draw -> draw.box().layer()));
            // Cleared so that count and progress boxes never read decorations captured in an
            // earlier frame.
            this.previews.clear();
            for (final NativeUiPresentation.Draw draw : ordered) {
                final NativeUiLayout.Box box = draw.box();
                // Skips cursor-following nodes, fully transparent draws and boxes with no visible
                // area.
                if (this.vanillaCursor.contains(box.node()) || draw.alpha() <= 0 || box.visibleBounds().width() <= 0 || box.visibleBounds().height() <= 0) {
                    continue;
                }
                // Labels are clipped to their own visible bounds, other boxes to their clip
                // rectangle. The rectangle is rounded to whole pixels, e.g. x 10.4 to 24.6 becomes
                // 10 to 25.
                final NativeUiLayout.Rect clip = box.node().type().equals("label") ? box.visibleBounds() : box.clip();
                graphics.enableScissor(
                        Math.round(clip.x()),
                    Math.round(clip.y()),
                    Math.round(clip.x() + clip.width()),
                    Math.round(clip.y() + clip.height())
                );
                // disableScissor sits in finally, so a box that throws does not leave clipping
                // enabled while the exception goes to fallback.
                try {
                    final String renderer = box.node().string("renderer", "");
                    if (box.node().string("inventory_count", "").equals("slot")) {
                        this.count(graphics, box, draw.alpha());
                    } else if (box.node().string("inventory_count", "").equals("cursor")) {
                        // Bedrock's cursor layers are inventory counts, not generic labels.
                    } else if (renderer.equals("inventory_item_renderer")) {
                        this.item(graphics, box, mouseX, mouseY, draw.alpha());
                    } else if (renderer.equals("progress_bar_renderer")) {
                        this.progress(graphics, box, draw.alpha());
                    } else if (renderer.equals("flying_item_renderer") && box.node() == this.flightOwner) {
                        this.flying(graphics, draw.alpha());
                    } else if (box.node().type().equals("custom") && renderer.equals("live_horse_renderer")) {
                        this.renderer.portrait(graphics, box, mouseX, mouseY, deltaTickProgress, draw.alpha());
                    } else {
                        this.renderer.draw(graphics, draw, this.lifecycle.animations());
                    }
                } finally {
                    graphics.disableScissor();
                }
            }
        } catch (final RuntimeException exception) {
            this.fallback(exception);
        }
    }

    /**
     * Two item sources: a recipe preview keyed by recipe_id, or a real menu slot keyed by
     * inventory_slot. Any other item box throws, as does the inactive filter; boxes marked
     * inventory_cursor draw nothing here.
     */
    private void item(final GuiGraphicsExtractor graphics, final NativeUiLayout.Box box, final int mouseX, final int mouseY, final float alpha) {
        if (box.node().flag("disabled_filter_visible", false)) {
            throw new IllegalArgumentException("Unsupported native inactive-item filter");
        }
        if (box.node().flag("inventory_cursor", false)) {
            return;
        }
        if (box.node().properties().has("recipe_id")) {
            final ItemStack stack = this.recipePreviews.get(box.node().properties().get("recipe_id").getAsInt());
            if (stack == null) {
                throw new IllegalArgumentException("Recipe item has no authoritative preview");
            }
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(box.bounds().x(), box.bounds().y());
                // Items draw in a 16-unit square, so dividing by 16 fits them to the box; a
                // 24-wide box gives a scale of 1.5.
                graphics.pose().scale(box.bounds().width() / 16, box.bounds().height() / 16);
                NativeInventoryItemOpacity.extract((IBedrockGuiItemOpacity) graphics, alpha, () -> graphics.item(stack, 0, 0));
            } finally {
                graphics.pose().popMatrix();
            }
            return;
        }
        if (!box.node().properties().has("inventory_slot")) {
            throw new IllegalArgumentException("Inventory item has no actual slot");
        }
        final Slot slot = this.menu.slots.get(box.node().properties().get("inventory_slot").getAsInt());
        // Set while the slot draws so nativeDecorations can attribute decorations to this slot,
        // and cleared in finally.
        this.drawingSlot = slot;
        graphics.pose().pushMatrix();
        try {
            graphics.pose().translate(box.bounds().x(), box.bounds().y());
            graphics.pose().scale(box.bounds().width() / 16, box.bounds().height() / 16);
            // The inherited slot drawing works at the slot's own x and y, so those are subtracted
            // to place it at the box origin.
            graphics.pose().translate(-slot.x, -slot.y);
            NativeInventoryItemOpacity.extract((IBedrockGuiItemOpacity) graphics, alpha, () -> super.extractSlot(graphics, slot, mouseX, mouseY));
        } finally {
            graphics.pose().popMatrix();
            this.drawingSlot = null;
        }
    }

    /**
     * Stores a copy of the stack and its count text only while a slot item is drawing; calls at
     * any other time are ignored.
     */
    public void nativeDecorations(final ItemStack stack, final String count) {
        if (this.drawingSlot != null) {
            this.previews.put(this.drawingSlot.index, new Preview(stack.copy(), count));
        }
    }

    /**
     * Reads the slot index from inventory_slot, which a slot count box must carry.
     */
    private void count(final GuiGraphicsExtractor graphics, final NativeUiLayout.Box box, final float alpha) {
        final int slot = box.node().properties().get("inventory_slot").getAsInt();
        final Preview preview = this.previews.getOrDefault(slot, new Preview(this.menu.slots.get(slot).getItem(), null));
        // A captured count string wins. Otherwise the live stack's size is shown only above 1, so
        // 1 gives nothing and 64 gives "64".
        final String count = preview.count != null
            ? preview.count
            : preview.stack.getCount() > 1 ? Integer.toString(preview.stack.getCount()) : "";
        if (!count.isEmpty()) {
            this.renderer.label(graphics, box, alpha, this.renderer.styled(box.node(), Component.literal(count)));
        }
    }

    /**
     * Durability bars that carry a slot are rebuilt from the decorated stack captured this frame.
     * Other bars, or one whose slot had no decoration yet, keep their authored values.
     */
    private void progress(final GuiGraphicsExtractor graphics, final NativeUiLayout.Box box, final float alpha) {
        final com.google.gson.JsonObject bag = box.node().properties().getAsJsonObject("property_bag");
        NativeUiLayout.Box authored = box;
        if (bag != null && bag.has("is_durability") && bag.get("is_durability").getAsBoolean() && box.node().properties().has("inventory_slot")) {
            final Preview preview = this.previews.get(box.node().properties().get("inventory_slot").getAsInt());
            if (preview != null) {
                final com.google.gson.JsonObject props = box.node().properties().deepCopy();
                // For example, max damage 250 and damage 50 give a total of 250 and a current
                // amount of 200; an undamaged or non-damageable stack hides the bar.
                props.addProperty("touch_progress_bar_visible", preview.stack.isDamageableItem() && preview.stack.isDamaged());
                props.addProperty("progress_bar_total_amount", preview.stack.getMaxDamage());
                props.addProperty("progress_bar_current_amount", preview.stack.getMaxDamage() - preview.stack.getDamageValue());
                final NativeUiScene.Node node = new NativeUiScene.Node(box.node().name(), box.node().type(), props, box.node().children(), box.node().action());
                authored = new NativeUiLayout.Box(node, box.bounds(), box.clip(), box.content(), box.scrollViewport(), box.layer(), box.children());
            }
        }
        // Quads are computed at the window's GUI scale; each is drawn as a 1x1 fill stretched to
        // its bounds.
        for (final NativeInventoryProgress.Quad quad : NativeInventoryProgress.quads(authored, alpha, this.minecraft.getWindow().getGuiScale())) {
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(quad.bounds().x(), quad.bounds().y());
                graphics.pose().scale(quad.bounds().width(), quad.bounds().height());
                graphics.fill(0, 0, 1, 1, quad.color().argb());
            } finally {
                graphics.pose().popMatrix();
            }
        }
    }

    /**
     * Flight frames use the raw clock, as NativeInventoryFlights.update did in refresh, not the
     * animation time.
     */
    private void flying(final GuiGraphicsExtractor graphics, final float alpha) {
        for (final NativeInventoryFlights.Frame frame : this.flights.frames(this.clock.getAsLong())) {
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(frame.x(), frame.y());
                graphics.pose().scale(frame.scale(), frame.scale());
                NativeInventoryItemOpacity.extract((IBedrockGuiItemOpacity) graphics, alpha, () -> graphics.item(frame.stack(), 0, 0));
            } finally {
                graphics.pose().popMatrix();
            }
        }
    }

    /**
     * Once a node follows the cursor, every descendant is marked too, through the inherited flag.
     */
    private void cursor(final NativeUiLayout.Box box, final boolean inheritedCursor) {
        final boolean cursor = inheritedCursor || box.node().flag("follows_cursor", false);
        if (cursor) {
            this.vanillaCursor.add(box.node());
        }
        for (final NativeUiLayout.Box child : box.children()) {
            this.cursor(child, cursor);
        }
    }

    /**
     * Depth-first and parent before children, so the first flying renderer met becomes the owner.
     * putIfAbsent keeps the first collection box per slot; zero-sized boxes are ignored.
     */
    private void anchors(final NativeUiLayout.Box box) {
        final NativeUiScene.Node node = box.node();
        if (this.flightOwner == null && node.string("renderer", "").equals("flying_item_renderer")) {
            this.flightOwner = node;
        }
        if (node.properties().has("inventory_slot") && node.properties().has("collection") && box.bounds().width() > 0 && box.bounds().height() > 0) {
            this.anchors.putIfAbsent(node.properties().get("inventory_slot").getAsInt(), new NativeInventoryFlights.Anchor(
                box.bounds().x(),
                box.bounds().y(),
                box.bounds().width() / 16
            ));
        }
        for (final NativeUiLayout.Box child : box.children()) {
            this.anchors(child);
        }
    }

    /**
     * In subset mode slot clicks do nothing here. Otherwise the vanilla click runs and the scene
     * refreshes at once rather than waiting for the next tick.
     */
    @Override
    protected void slotClicked(final Slot slot, final int slotId, final int mouseButton, final ContainerInput containerInput) {
        if (!this.current()) {
            return;
        }
        if (this.actionScope.subset()) {
            return;
        }
        super.slotClicked(slot, slotId, mouseButton, containerInput);
        this.refreshSafely();
    }

    private record Preview(ItemStack stack, String count) {
    }

    /**
     * Left empty because the scene supplies the whole background.
     */
    @Override
    public void extractBackground(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float deltaTickProgress) {
    }

    /**
     * Outside means outside the root box; with no layout yet, every click counts as outside.
     */
    protected boolean hasClickedOutside(final double mouseX, final double mouseY, final int guiLeft, final int guiTop) {
        return this.root == null || !this.root.bounds().contains(mouseX, mouseY);
    }

    @Override
    public boolean mouseScrolled(final double mouseX, final double mouseY, final double horizontalAmount, final double verticalAmount) {
        if (!this.current()) {
            return false;
        }
        // The wheel goes to vanilla handling unless a scroll view took it; a taken wheel step
        // plays the settled scrollbar animation and relayouts.
        if (!this.scroll.wheel(this.root, mouseX, mouseY, horizontalAmount, verticalAmount)) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        this.scrollAnimation(true);
        this.refreshSafely();
        return true;
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        if (!this.current()) {
            return false;
        }
        // A left press that grabs a scrollbar wins over any other click handling.
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT && this.scroll.press(this.root, event.x(), event.y())) {
            this.scrollAnimation(false);
            this.refreshSafely();
            return true;
        }
        // Walks draws from last to first so the topmost enabled, visible close box under the
        // pointer closes the screen.
        for (final NativeUiPresentation.Draw draw : this.draws.reversed()) {
            if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT
                && draw.enabled()
                && draw.alpha() > 0
                && draw.box().node().string("inventory_command", "").equals("close")
                && draw.box().visibleBounds().contains(event.x(), event.y())) {
                this.onClose();
                return true;
            }
        }
        // Subset mode consumes every click. Auto-place-one is sent only once activated, for an
        // active slot inside the authored scope, on the left button that menu_select maps.
        if (this.actionScope.subset()) {
            if (this.activated && event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
                final int slot = this.geometry.hovered(event.x(), event.y());
                if (this.actionScope.slots().contains(slot) && this.menu.slots.get(slot).isActive()) {
                    this.send(NativeContainerAction.Mode.AUTO_PLACE_ONE, slot);
                }
            }
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(final MouseButtonEvent event, final double deltaX, final double deltaY) {
        if (!this.current()) {
            return false;
        }
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT && this.scroll.drag(this.root, event.x(), event.y())) {
            this.scrollAnimation(false);
            this.refreshSafely();
            return true;
        }
        // Subset mode swallows drags so vanilla drag-splitting never runs.
        return this.actionScope.subset() || super.mouseDragged(event, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(final MouseButtonEvent event) {
        if (!this.current()) {
            return false;
        }
        // A left release that ends a scrollbar drag plays the released animation.
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT && this.scroll.release()) {
            this.scrollAnimation(true);
            return true;
        }
        return this.actionScope.subset() || super.mouseReleased(event);
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        if (!this.current()) {
            return false;
        }
        // In subset mode every key is consumed, and only Escape and the inventory key close the
        // screen.
        if (!this.actionScope.subset()) {
            return super.keyPressed(event);
        }
        if (event.key() == GLFW.GLFW_KEY_ESCAPE || this.minecraft.options.keyInventory.matches(event)) {
            this.onClose();
        }
        return true;
    }

    /**
     * Runs at most once per screen because fallingBack is never reset. The finally block logs and
     * swaps the ordinary screen back in even when deactivation fails and the catch returns.
     */
    void fallback(final RuntimeException exception) {
        if (this.fallingBack) {
            return;
        }
        this.fallingBack = true;
        try {
            this.deactivate();
        } catch (final RuntimeException transportFailure) {
            // A transport failure is attached to the original exception unless it is the same
            // object, since adding an exception as suppressed to itself throws.
            if (transportFailure != exception) {
                exception.addSuppressed(transportFailure);
            }
            return;
        } finally {
            ViaFabricPlusBedrock.impl().logger().warn("Unsupported native inventory presentation; retaining ordinary menu controls", exception);
            // Only a screen that still owns the menu puts the ordinary screen back, so a stale
            // screen does not replace a newer one.
            if (this.current()) {
                BedrockNativeContainers.replace(this.ordinary);
            }
        }
    }

    /**
     * Releases the renderer and image resources; the screen does not draw again after this.
     */
    void discard() {
        if (this.renderer != null) {
            this.renderer.close();
        }
        this.images.close();
    }

    /**
     * Deactivation failures are logged, not thrown, and the nested finally blocks make sure
     * discard and the inherited removal always run.
     */
    @Override
    public void removed() {
        try {
            this.deactivate();
        } catch (final RuntimeException exception) {
            ViaFabricPlusBedrock.impl().logger().warn("Unable to retire native inventory activation", exception);
        } finally {
            try {
                this.discard();
            } finally {
                super.removed();
            }
        }
    }
}
