/*
 * Binds native-container actions from a message to the menu that is open when the message arrives.
 * create accepts the message only if the inventory is server-authoritative and the current menu is
 * supported and matches the message's id, kind and slot count. It then records the menu's
 * generation and the message sequence. Each action first checks current and then delegates to
 * NativeContainerActionSession. That session asks for allowed slots through allowedSlots, which
 * rebuilds a slot view, resolves the message's UI program against it, and permits the slots only
 * if every check passes.
 */
package net.draberia.viabedrock.api.model.container;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.draberia.viabedrock.api.model.NativeContainerMessage;
import net.draberia.viabedrock.api.model.NativeItemHoverText;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.NativeContainerUiState;

/**
 * Actions for a native container menu, bound to the menu that was current when the message was received.
 */
public final class NativeContainerActionBackend implements NativeContainerUiState.Actions {

   private final UserConnection user;
   private final NativeContainerAutoPlacement.Binding binding;
   private final int menuId;
   private final NativeContainerActionSession actions;

   private NativeContainerActionBackend(final UserConnection user, final NativeContainerAutoPlacement.Binding binding, final NativeContainerMessage message) {
      this.user = user;
      this.binding = binding;
      this.menuId = message.menuId();
      // Gson throws if the program is malformed JSON or not an object, so a bad message fails here
      // rather than returning null.
      final ContainerUi program = ContainerUi.fromProgram(JsonParser.parseString(message.program()).getAsJsonObject());
      // The slot computation is passed as a supplier, so it runs whenever the session asks and
      // sees the menu state at that moment.
      this.actions = new NativeContainerActionSession(binding, this.menuId, () -> allowedSlots(user, binding, this.menuId, message.kind(), message.conditionTitle(), program));
   }

   public static NativeContainerActionBackend create(final UserConnection user, final NativeContainerMessage message) {
      final InventoryTracker tracker = user.get(InventoryTracker.class);
      final Container menu = tracker.getCurrentContainer();
      if (!user.get(GameSessionStorage.class).isInventoryServerAuthoritative()
            || menu == null
            || tracker.currentContainerGeneration() <= 0L
            || !NativeContainerAutoPlacement.supported(menu)
            || Byte.toUnsignedInt(menu.javaContainerId()) != message.menuId()
            || !matches(menu, message.kind())
            || menu.size() != message.kind().containerSlots()) {
         return null;
      }
      // The binding records the current generation and the message's sequence, which current later
      // compares against.
      return new NativeContainerActionBackend(user, new NativeContainerAutoPlacement.Binding(menu, tracker.currentContainerGeneration(), message.sequence()), message);
   }

   private static boolean matches(final Container menu, final ContainerUi.Kind kind) {
      return switch (kind) {
         // Chest-like kinds require exactly ChestContainer, so a subclass does not match. Brewing
         // stands never match, so create returns null for them.
         case CHEST_3_ROWS, CHEST_6_ROWS, ENDER_CHEST, SHULKER_BOX, BARREL -> menu.getClass() == ChestContainer.class;
         case DROPPER -> menu.type() == ContainerType.DROPPER;
         case DISPENSER -> menu.type() == ContainerType.DISPENSER;
         case BREWING_STAND -> false;
         case HOPPER -> menu.type() == ContainerType.HOPPER || menu.type() == ContainerType.MINECART_HOPPER;
      };
   }

   /** Whether the bound menu is still the current one. */
   @Override
   public boolean current() {
      final InventoryTracker tracker = user.get(InventoryTracker.class);
      return this.user.get(GameSessionStorage.class).isInventoryServerAuthoritative()
            && this.binding.current(tracker.getCurrentContainer(), tracker.currentContainerGeneration(), this.binding.presentationSequence());
   }

   /** Whether the bound menu is current and has any actions. */
   @Override
   public boolean hasActions() {
      return current() && this.actions.hasActions();
   }

   /** Auto-places one source slot while the bound menu is current. */
   @Override
   public boolean autoPlaceOne(final int revision, final int sourceSlot) {
      return current() && this.actions.autoPlaceOne(this.user, this.menuId, this.binding.presentationSequence(), revision, sourceSlot);
   }

   private static Set<Integer> allowedSlots(
         final UserConnection user,
         final NativeContainerAutoPlacement.Binding binding,
         final int menuId,
         final ContainerUi.Kind kind,
         final String title,
         final ContainerUi program
   ) {
      final InventoryTracker tracker = user.get(InventoryTracker.class);
      // A stale binding yields no allowed slots.
      if (!binding.current(tracker.getCurrentContainer(), tracker.currentContainerGeneration(), binding.presentationSequence())) return Set.of();

      final List<ContainerUi.Slot> modelSlots = new ArrayList<>();
      final Container menu = binding.menu();
      for (int slot = 0; slot < menu.size(); slot++) {
         modelSlots.add(new ContainerUi.Slot(slot, presentation(menu.getItem(slot))));
      }

      // Player slots follow the Java order: main inventory first, then the hotbar.
      final InventoryContainer inventory = tracker.getInventoryContainer();
      for (int viewSlot = 0; viewSlot < 36; viewSlot++) {
         // View slots 0 to 26 map to Bedrock slots 9 to 35, and 27 to 35 map to 0 to 8. For
         // example, view slot 27 is Bedrock slot 0.
         final int bedrockSlot = viewSlot < 27 ? viewSlot + 9 : viewSlot - 27;
         // Player slots are numbered after the menu's slots: in a 27-slot chest, the first player
         // slot has index 27.
         modelSlots.add(new ContainerUi.Slot(menu.size() + viewSlot, presentation(inventory.getItem(bedrockSlot))));
      }

      final JsonObject scene = program.resolve(new ContainerUi.MenuView(menuId, kind, title,
            modelSlots, presentation(tracker.getHudContainer().getItem(0)), kind.initialData()));
      // An unresolved scene or any missing template disables all actions.
      if (scene == null || !scene.getAsJsonArray("missing_templates").isEmpty()) return Set.of();
      final ContainerUi.ActionScope scope = ContainerUi.actionScope(scene, menu.size());
      // Any referenced menu slot without custom hover text disables all actions.
      for (final int slot : scope.referencedSlots()) {
         final BedrockItem item = menu.getItem(slot);
         if (NativeItemHoverText.custom(item.isEmpty(), item.tag()) == null) return Set.of();
      }
      // The allowed slots are returned only when the action scope reports subset. Otherwise no
      // actions are allowed.
      return scope.subset() ? scope.slots() : Set.of();
   }

   private static Map<String, JsonElement> presentation(final BedrockItem item) {
      final Map<String, JsonElement> values = new HashMap<>();
      // Empty stacks report a count of 0, and the hover text key is added only when custom hover
      // text exists.
      values.put("#inventory_stack_count", new JsonPrimitive(item.isEmpty() ? 0 : item.amount()));
      final String hover = NativeItemHoverText.custom(item.isEmpty(), item.tag());
      if (hover != null) values.put("#hover_text", new JsonPrimitive(hover));
      return values;
   }
}
