/*
 * Collects the per-item facts for one item definition: tags, stacking, cooking, food, block
 * placement, wearable slot, offhand use, creative category and description. The constructor seeds
 * defaults from a builtin definition when one is given, and otherwise from the kind. Each call to
 * read then folds one component compound on top and keeps a copy of it. The component-only
 * sections of read run only when component() is true, and for builtin items that depends on the
 * builtin's version rather than on kind. armorSlot and ordinaryName combine several fields at call
 * time instead of storing a result.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.ByteTag;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.util.Key;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemVersion;

final class ItemDefinitionProperties {
    private final String identifier;
    private final Kind kind;
    private final BuiltinItemFactories.Definition builtin;
    private final String block;
    private final BaseGameVersion minimumBaseGameVersion;
    /**
     * One copy of every compound passed to read, in call order.
     */
    private final List<CompoundTag> updates = new ArrayList<>();
    private ItemStackingProperties stacking;
    private ItemCookingProperties cooking;
    private ItemFoodProperties food = ItemFoodProperties.NONE;
    private ItemBlockPlacer blockPlacer;
    /**
     * Stays null until a minecraft:wearable compound is read; -1 means wearable with no recognised
     * slot, and 0 to 6 follow the slot strings matched in read.
     */
    private Integer wearableSlot;
    /**
     * Stays null until minecraft:allow_off_hand is seen; once set, it decides offhand unless the
     * wearable slot is 1.
     */
    private Boolean offhandComponent;
    private boolean offhand;
    private int category;
    private String description;
    private List<String> tags;

    ItemDefinitionProperties(final String identifier, final Kind kind, final BuiltinItemFactories.Definition builtin, final String block, final boolean replacementBlockItem, final BaseGameVersion minimumBaseGameVersion) {
        this.identifier = identifier;
        this.kind = kind;
        this.builtin = builtin;
        this.block = block;
        this.minimumBaseGameVersion = minimumBaseGameVersion;
        // Only builtin-style kinds start with factory tags; legacy and component items start empty
        // and gain tags through read or addTags.
        this.tags = switch (kind) {
            case BUILTIN, BLOCK, SLAB, DOOR -> BuiltinItemFactories.tags(identifier);
            case LEGACY, COMPONENT -> List.of();
        };
        // A builtin definition's stacking wins, then the component default for COMPONENT items,
        // and the legacy default for every other kind.
        this.stacking = builtin != null ? builtin.stacking() : kind == Kind.COMPONENT ? ComponentItemStackingProperties.DEFAULT : LegacyItemStackingProperties.DEFAULT;
        this.cooking = builtin != null ? builtin.cooking() : new ItemCookingProperties(false, block, false);
        // Replacement block items place their own identifier; all other items start with NONE
        // until a minecraft:block_placer compound arrives in read.
        this.blockPlacer = replacementBlockItem ? new ItemBlockPlacer(identifier, false, true, false) : ItemBlockPlacer.NONE;
        // Items without a builtin definition start in creative category 4, until item_properties
        // or category(int) changes it.
        this.category = builtin != null ? builtin.creativeCategory() : 4;
        this.offhand = builtin != null && builtin.offhand();
        // Without a builtin, only component items get a default key, e.g. "minecraft:ruby" gives
        // "item.ruby"; other kinds keep null, so ordinaryName falls through to its later cases.
        this.description = builtin != null ? builtin.componentDescription() : kind == Kind.COMPONENT ? ordinaryDescription(identifier) : null;
    }

    void read(final CompoundTag components, final Function<String, String> resolveBlock) {
        this.updates.add(components.copy());
        // Food, stacking and cooking are folded for every item. Stacking must be folded before the
        // wearable check below, which reads the updated value.
        this.food = this.food.withComponentData(components);
        this.stacking = this.stacking.withComponentData(components);
        this.cooking = this.component() ? this.cooking.withComponentItemData(components, this.identifier, resolveBlock) : this.cooking.withLegacyItemData(components, resolveBlock);

        if (this.component()) {
            // Non-string and empty entries are skipped; addTags merges the rest after the existing
            // tags without duplicates.
            if (components.get("item_tags") instanceof ListTag<?> itemTags) {
                final List<String> appended = new ArrayList<>();
                for (final Tag itemTag : itemTags) {
                    if (itemTag instanceof StringTag tag && !tag.getValue().isEmpty()) {
                        appended.add(tag.getValue());
                    }
                }
                this.addTags(appended);
            }

            if (components.get("minecraft:wearable") instanceof CompoundTag wearable) {
                // A wearable compound with no usable slot still marks the item as wearable with
                // slot -1.
                if (this.wearableSlot == null) this.wearableSlot = -1;
                if (wearable.get("slot") instanceof StringTag slot) {
                    // Matching ignores case; an unknown slot string keeps the previous value.
                    this.wearableSlot = switch (slot.getValue().toLowerCase(Locale.ROOT)) {
                        case "slot.weapon.mainhand" -> 0;
                        case "slot.weapon.offhand" -> 1;
                        case "slot.armor.head" -> 2;
                        case "slot.armor.chest" -> 3;
                        case "slot.armor.legs" -> 4;
                        case "slot.armor.feet" -> 5;
                        case "slot.armor.body" -> 6;
                        default -> this.wearableSlot;
                    };
                }
            }

            if (components.get("item_properties") instanceof CompoundTag properties) {
                // item_properties resets both fields: a missing allow_off_hand gives false and a
                // missing creative_category gives 0. The category keeps only its low 8 bits, e.g.
                // 260 becomes 4.
                this.offhand = properties.get("allow_off_hand") instanceof ByteTag offhand && offhand.asByte() != 0;
                this.category = properties.get("creative_category") instanceof IntTag category ? category.asInt() & 0xFF : 0;
            }

            if (components.get("minecraft:allow_off_hand") instanceof CompoundTag allowOffhand) {
                // A compound without a byte "value" still counts as seen and means false.
                if (this.offhandComponent == null) this.offhandComponent = false;
                if (allowOffhand.get("value") instanceof final ByteTag value) this.offhandComponent = value.asByte() != 0;
            }

            // This runs after item_properties, so an offhand wearable slot forces true, and
            // otherwise an allow_off_hand component overrides the item_properties flag.
            if (this.wearableSlot != null && this.wearableSlot == 1) {
                this.offhand = true;
            } else if (this.offhandComponent != null) {
                this.offhand = this.offhandComponent;
            }

            // Armor slots 2 to 6 cap the stack at 1 only when no explicit maximum was read;
            // stackedByData and damageable are carried over.
            if (this.wearableSlot != null && this.wearableSlot > 1 && this.stacking instanceof final ComponentItemStackingProperties componentStacking && componentStacking.componentMaximum() == null) {
                this.stacking = new ComponentItemStackingProperties(1, null, componentStacking.stackedByData(), componentStacking.damageable());
            }

            if (components.get("minecraft:block_placer") instanceof CompoundTag placer) {
                this.blockPlacer = this.blockPlacer.withNetworkData(placer, this.identifier, resolveBlock);
            }
        }

        // Component items take their description from the display name component; an empty value falls back to the default key.
        if (this.kind == Kind.COMPONENT && components.get("minecraft:display_name") instanceof CompoundTag display && display.get("value") instanceof final StringTag value) {
            this.description = value.getValue().isEmpty() ? ordinaryDescription(this.identifier) : value.getValue();
        }
    }

    BaseGameVersion minimumBaseGameVersion() {
        return this.minimumBaseGameVersion;
    }

    /**
     * Builtin items count as component items only when their version is DataDriven; other items go
     * by kind.
     */
    boolean component() {
        return this.builtin != null ? this.builtin.version() == ItemVersion.DataDriven : this.kind == Kind.COMPONENT;
    }

    List<String> tags() {
        return this.tags;
    }

    /**
     * An empty list leaves the list untouched. Otherwise a new immutable list keeps the existing
     * order and appends unseen additions, e.g. [a, b] plus [b, c] gives [a, b, c].
     */
    void addTags(final List<String> additions) {
        if (!additions.isEmpty()) {
            final LinkedHashSet<String> merged = new LinkedHashSet<>(this.tags);
            merged.addAll(additions);
            this.tags = List.copyOf(merged);
        }
    }

    BuiltinItemFactories.Definition builtin() {
        return this.builtin;
    }

    String block() {
        return this.block;
    }

    ItemBlockPlacer blockPlacer() {
        return this.blockPlacer;
    }

    ItemFoodProperties food() {
        return this.food;
    }

    ItemCookingProperties cooking() {
        return this.cooking;
    }

    Integer armorSlot() {
        final boolean headBlock = BuiltinItemFactories.headBlock(this.cooking.blockIdentifier());
        // Wearable slots 2 (head) to 6 (body) map to armor slots 0 to 4. A head block with a
        // lower wearable slot (mainhand, offhand or -1) is worn on the head, armor slot 0.
        if (this.component() && this.wearableSlot != null) {
            // A component item that is not a head block and has slot -1, 0 or 1 returns null. For
            // example, slot 3 gives armor slot 1, and a head block with slot -1 gives max(0, -3) =
            // 0.
            return this.wearableSlot >= 2 && this.wearableSlot <= 6 || headBlock ? Math.max(0, this.wearableSlot - 2) : null;
        }
        // Items that are not component-wearable use the builtin's armor slot first; head blocks
        // otherwise go to slot 4 when the builtin sets slotFour, and to 0 if not.
        if (this.builtin != null && this.builtin.armorSlot() != null) return this.builtin.armorSlot();
        if (!headBlock) return null;
        return this.builtin != null && this.builtin.slotFour() ? 4 : 0;
    }

    ItemStackingProperties stacking() {
        return this.stacking;
    }

    boolean offhand() {
        return this.offhand;
    }

    int category() {
        return this.category;
    }

    void category(final int category) {
        // Keeps only the low 8 bits, the same masking read applies to creative_category.
        this.category = category & 0xFF;
    }

    String description() {
        return this.description;
    }

    List<CompoundTag> updates() {
        // Copies again on every call, so changes made by the caller never reach the stored
        // compounds.
        return this.updates.stream().map(CompoundTag::copy).toList();
    }

    boolean writtenBook() {
        // Only a builtin, non-component minecraft:written_book qualifies.
        return this.builtin != null && this.identifier.equals("minecraft:written_book") && !this.component();
    }

    /**
     * Cases are tried in order: a stored description, the builtin's naming rule (which may give
     * null), a block name for BLOCK and SLAB kinds with a block, and finally "item.<path>.name",
     * e.g. "minecraft:stick" gives "item.stick.name".
     */
    String ordinaryName(final Short auxiliaryData, final CompoundTag data, final ItemNameContext context) {
        if (this.description != null) return this.description;
        if (this.builtin != null) return this.builtin.ordinaryName() != null ? this.builtin.ordinaryName().key(this.identifier, auxiliaryData, data, context) : null;
        if (this.block != null && (this.kind == Kind.BLOCK || this.kind == Kind.SLAB)) {
            return new BuiltinItemName.Block(BuiltinItemName.BlockKind.BLOCK, this.block, null, null).key(this.identifier, auxiliaryData, data, context);
        }
        return ordinaryDescription(this.identifier) + ".name";
    }

    private static String ordinaryDescription(final String identifier) {
        // Only the minecraft namespace is stripped; other namespaces stay in the key.
        return "item." + Key.stripMinecraftNamespace(identifier);
    }

    enum Kind {
        BUILTIN,
        LEGACY,
        COMPONENT,
        BLOCK,
        SLAB,
        DOOR
    }
}
