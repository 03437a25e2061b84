/*
 * Builds an immutable lookup of item identifiers and numeric ids from a list of item entries, and
 * derives per-item tables from three sources layered in a fixed priority: built-in definitions
 * from BuiltinItemFactories, the version each registration declares, and the NBT component data
 * each registration carries. The constructor settles which entry wins for each id and identifier,
 * then precomputes creative categories and description keys; the cooking, food and stacking tables
 * are rebuilt on every call. The private helpers factories and constructionVersions decide whether
 * an identifier is treated as data-driven or legacy, and several methods branch on that result.
 * Only the creative category table can change after construction.
 */
package net.draberia.viabedrock.protocol.model;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableBiMap;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.viaversion.util.Key;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.draberia.viabedrock.api.chunk.blockstate.BlockItemDescriptor;
import net.draberia.viabedrock.api.model.NativeItemNames;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemVersion;
import net.draberia.viabedrock.protocol.model.recipe.ItemRecipeKey;

public final class ItemRegistry {

    /**
     * Identifier to numeric id, with at most one identifier per id; ids of -1 never appear here.
     */
    private final BiMap<String, Integer> ids;
    /**
     * Winning entry per identifier; its key set matches the key set of ids.
     */
    private final Map<String, ItemEntry> definitions;
    /**
     * Winning entries in the order their identifier was last registered.
     */
    private final List<ItemEntry> entries;
    /**
     * Every entry passed in, including ones with id -1 and ones overridden later; the derived
     * tables scan these, so such an entry's built-in or version data still counts for its
     * identifier when that identifier also has a winning entry.
     */
    private final List<ItemEntry> registrations;
    /**
     * True only when minecraft:written_book resolves to the Legacy factory; customName passes it
     * on for that item alone.
     */
    private final boolean writtenBookNames;
    private final Map<String, String> componentDescriptions;
    /**
     * Mutable copy so assignCreativeCategory can overwrite values; its keys stay the key set of
     * ids.
     */
    private final Map<String, Integer> creativeCategories;

    public ItemRegistry(final ItemEntry[] entries) {
        final BiMap<String, Integer> ids = HashBiMap.create(entries.length);
        final Map<String, ItemEntry> definitions = new LinkedHashMap<>();
        for (final ItemEntry entry : entries) {
            // Entries with id -1 are kept in registrations but get no id or definition.
            if (entry.id() == -1) {
                continue;
            }
            // Later entries win: first drop whichever identifier held this id, so [a:1, b:1]
            // leaves only b mapped to 1. Removing through the inverse also keeps the BiMap put
            // below from rejecting a duplicate value.
            final String previousIdentifier = ids.inverse().remove(entry.id());
            if (previousIdentifier != null) {
                definitions.remove(previousIdentifier);
            }
            // If the identifier already had a different id, put replaces it, so [a:1, a:2] leaves
            // a mapped to 2 and id 1 free.
            ids.put(entry.identifier(), entry.id());
            // Removing before putting moves the identifier to the end of the LinkedHashMap order,
            // which entries() then reflects.
            definitions.remove(entry.identifier());
            definitions.put(entry.identifier(), entry);
        }
        this.registrations = List.of(entries.clone());
        this.ids = ImmutableBiMap.copyOf(ids);
        this.definitions = Map.copyOf(definitions);
        this.entries = List.copyOf(definitions.values());
        // The helpers called from here read registrations and ids, which is why those fields are
        // assigned first.
        this.writtenBookNames = this.factories().get("minecraft:written_book") == ItemVersion.Legacy;
        this.componentDescriptions = this.resolveComponentDescriptions();
        this.creativeCategories = new HashMap<>(this.resolveCreativeCategories());
    }

    public BiMap<String, Integer> ids() {
        return this.ids;
    }

    public List<ItemEntry> entries() {
        return this.entries;
    }

    public List<ItemEntry> registrations() {
        return this.registrations;
    }

    public ItemEntry definition(final String identifier) {
        return this.definitions.get(identifier);
    }

    public ItemEntry definition(final int id) {
        final String identifier = this.ids.inverse().get(id);
        return identifier != null ? this.definitions.get(identifier) : null;
    }

    public int creativeCategory(final int id) {
        // Only the low 16 bits count: 65541 casts to 5, while 65535 casts to -1 and, like 0, means
        // no item and gives category 0.
        final short itemId = (short) id;
        final String identifier = itemId == 0 || itemId == -1 ? null : this.ids.inverse().get((int) itemId);
        // The table holds every registered identifier, so a found identifier never unboxes a null.
        return identifier != null ? this.creativeCategories.get(identifier) : 0;
    }

    boolean assignCreativeCategory(final int id, final int category) {
        final short itemId = (short) id;
        final String identifier = itemId != 0 && itemId != -1 ? this.ids.inverse().get((int) itemId) : null;
        if (identifier == null) {
            return false;
        }
        // Stored as an unsigned byte, so -1 becomes 255 and 300 becomes 44; ids that are 0, -1 or
        // unmapped store nothing and return false.
        this.creativeCategories.put(identifier, category & 0xFF);
        return true;
    }

    // Items without a known category fall back to 4; data-driven items with item_properties use their
    // creative_category, or 0 when it is missing.
    private Map<String, Integer> resolveCreativeCategories() {
        // Built-in categories come first; putIfAbsent keeps the earliest value for a repeated
        // identifier.
        final Map<String, Integer> categories = new HashMap<>();
        for (final ItemEntry entry : this.registrations) {
            final BuiltinItemFactories.Definition builtin = BuiltinItemFactories.get(entry.identifier());
            if (builtin != null) {
                categories.putIfAbsent(entry.identifier(), builtin.creativeCategory());
            }
        }
        // A declared DataDriven version replaces any built-in category with 4; other declared
        // versions only fill gaps.
        for (final Map.Entry<String, ItemVersion> construction : this.constructionVersions().entrySet()) {
            if (construction.getValue() == ItemVersion.DataDriven) {
                categories.put(construction.getKey(), 4);
            } else {
                categories.putIfAbsent(construction.getKey(), 4);
            }
        }
        final Map<String, ItemVersion> factories = this.factories();
        for (final ItemEntry entry : this.registrations) {
            final CompoundTag data = entry.componentData();
            // Component data applies only to identifiers that already got a category above and
            // whose factory resolves to DataDriven; a later registration overwrites an earlier
            // one.
            if (!categories.containsKey(entry.identifier())
                || factories.get(entry.identifier()) != ItemVersion.DataDriven
                || data == null
                || !(data.get("components") instanceof final CompoundTag components)
                || !(components.get("item_properties") instanceof final CompoundTag properties)) {
                continue;
            }
            // The value is masked to a byte, so a creative_category of 257 stores 1.
            categories.put(entry.identifier(), properties.get("creative_category") instanceof final IntTag category
                ? category.asInt() & 0xFF
                : 0);
        }

        // Limits the result to registered identifiers and gives 4 to any that no step reached.
        final Map<String, Integer> result = new HashMap<>();
        for (final String identifier : this.ids.keySet()) {
            result.put(identifier, categories.getOrDefault(identifier, 4));
        }
        return Map.copyOf(result);
    }

    public boolean hasComplexAlias(final String name) {
        return BuiltinItemAliases.hasComplexAlias(name);
    }

    public List<String> complexAliasMembers(final String name) {
        return BuiltinItemAliases.members(name);
    }

    public NativeItemName rewriteLegacyName(final NativeItemName query) {
        return BuiltinItemAliases.rewrite(query);
    }

    public ItemRecipeKey namedRecipeKey(final String identifier, final int metadata) {
        final ItemEntry entry = this.definition(identifier);
        // The id keeps its low 16 bits and metadata is truncated to a short and clamped at 0:
        // metadata 5 stays 5, while 40000 (short -25536) and -1 both become 0. Unknown identifiers
        // give null.
        return entry != null ? new ItemRecipeKey(entry.id() & 0xFFFF, (short) Math.max(0, (short) metadata)) : null;
    }

    public ItemRecipeKey recipeKey(final BedrockItem item, final BlockItemDescriptor block) {
        if (item == null || item.isEmpty()) {
            return null;
        }
        // numericItemId is handed over as the resolver from raw ids to registered ids.
        return ItemRecipeKey.fromDefinition(item.identifier(), item.data(), block, this::numericItemId);
    }

    public BedrockItem createNetworkItem(final int identifier, final short metadata, final byte amount, final ItemStackHeader.Block runtimeBlock, final Supplier<ItemStackHeader.Block> associatedBlock) {
        // The same numericItemId resolver as recipeKey is passed; a null header yields the empty
        // item.
        final ItemStackHeader header = ItemStackHeader.fromNetwork(identifier, metadata, amount, runtimeBlock, associatedBlock, this::numericItemId);
        if (header == null) {
            return BedrockItem.empty();
        }

        final BedrockItem item = new BedrockItem((short) header.identifier(), header.metadata(), header.amount());
        // The block runtime id is set only when the header carries a block.
        if (header.block() != null) {
            item.setBlockRuntimeId(header.block().runtimeId());
        }
        return item;
    }

    /**
     * Truncates to 16 bits and returns the registered id, or null for 0, -1 or an unmapped value;
     * 65541 truncates to 5 and returns 5 when an entry holds id 5.
     */
    private Integer numericItemId(final int id) {
        final short itemId = (short) id;
        final ItemEntry entry = itemId == 0 || itemId == -1 ? null : this.definition(itemId);
        return entry != null ? entry.id() : null;
    }

    /**
     * Layers cooking data: built-in values, then NONE for declared versions (forced for
     * DataDriven), then each registration's components applied in order through the data-driven or
     * legacy reader chosen by factories(), with resolveBlock handed to those readers. Identifiers
     * with neither built-in data nor a declared version skip the component step.
     */
    public Map<String, ItemCookingProperties> cookingProperties(final Function<String, String> resolveBlock) {
        final Map<String, ItemVersion> factories = this.factories();
        final Map<String, ItemCookingProperties> properties = new HashMap<>();
        for (final ItemEntry entry : this.registrations) {
            final BuiltinItemFactories.Definition builtin = BuiltinItemFactories.get(entry.identifier());
            if (builtin != null) {
                properties.putIfAbsent(entry.identifier(), builtin.cooking());
            }
        }
        for (final Map.Entry<String, ItemVersion> construction : this.constructionVersions().entrySet()) {
            if (construction.getValue() == ItemVersion.DataDriven) {
                properties.put(construction.getKey(), ItemCookingProperties.NONE);
            } else {
                properties.putIfAbsent(construction.getKey(), ItemCookingProperties.NONE);
            }
        }

        for (final ItemEntry entry : this.registrations) {
            final String identifier = entry.identifier();
            final ItemCookingProperties previous = properties.get(identifier);
            final CompoundTag data = entry.componentData();
            if (previous == null || data == null || !(data.get("components") instanceof final CompoundTag components)) {
                continue;
            }
            properties.put(identifier, factories.get(identifier) == ItemVersion.DataDriven
                ? previous.withComponentItemData(components, identifier, resolveBlock)
                : previous.withLegacyItemData(components, resolveBlock));
        }

        final Map<String, ItemCookingProperties> result = new HashMap<>();
        // Covers every winning entry; anything no step reached defaults to NONE.
        for (final ItemEntry entry : this.entries) {
            result.put(entry.identifier(), properties.getOrDefault(entry.identifier(), ItemCookingProperties.NONE));
        }
        return Map.copyOf(result);
    }

    public String customName(final String identifier, final CompoundTag data) {
        // Unregistered identifiers give null.
        return this.ids.containsKey(identifier)
            ? NativeItemNames.customName(data, this.writtenBookNames && identifier.equals("minecraft:written_book"))
            : null;
    }

    public String componentDescription(final String identifier) {
        return this.componentDescriptions.get(identifier);
    }

    /**
     * Lookup order: null when unregistered, then the component description, then the built-in
     * ordinary-name rule if one exists, else null.
     */
    public String ordinaryNameKey(final String identifier, final Short auxiliaryData, final CompoundTag data, final ItemNameContext context) {
        if (!this.ids.containsKey(identifier)) {
            return null;
        }
        final String component = this.componentDescriptions.get(identifier);
        if (component != null) {
            return component;
        }
        final BuiltinItemFactories.Definition builtin = BuiltinItemFactories.get(identifier);
        return builtin != null && builtin.ordinaryName() != null ? builtin.ordinaryName().key(identifier, auxiliaryData, data, context) : null;
    }

    // Data-driven items use their display name, or item.<identifier without the minecraft namespace> when it is empty
    // or absent.
    private Map<String, String> resolveComponentDescriptions() {
        // Built-in descriptions come first but are replaced for any identifier declared
        // DataDriven.
        final Map<String, String> descriptions = new HashMap<>();
        for (final ItemEntry entry : this.registrations) {
            final BuiltinItemFactories.Definition builtin = BuiltinItemFactories.get(entry.identifier());
            if (builtin != null && builtin.componentDescription() != null) {
                descriptions.putIfAbsent(entry.identifier(), builtin.componentDescription());
            }
        }

        // Only identifiers declared DataDriven by some registration may take a display name from
        // component data.
        final Set<String> networkDefinitions = new HashSet<>();
        for (final Map.Entry<String, ItemVersion> construction : this.constructionVersions().entrySet()) {
            if (construction.getValue() == ItemVersion.DataDriven) {
                networkDefinitions.add(construction.getKey());
                descriptions.put(construction.getKey(), ordinaryDescription(construction.getKey()));
            }
        }
        for (final ItemEntry entry : this.registrations) {
            if (!networkDefinitions.contains(entry.identifier())) {
                continue;
            }
            final CompoundTag data = entry.componentData();
            if (data == null || !(data.get("components") instanceof final CompoundTag components)) {
                continue;
            }
            // A later registration's display name overwrites an earlier one; an empty value falls
            // back to the default key.
            if (components.get("minecraft:display_name") instanceof final CompoundTag displayName
                && displayName.get("value") instanceof final StringTag value) {
                descriptions.put(entry.identifier(), value.getValue().isEmpty() ? ordinaryDescription(entry.identifier()) : value.getValue());
            }
        }

        final Map<String, ItemVersion> factories = this.factories();
        // Remaining data-driven items without a built-in definition, such as entries marked
        // componentBased, get the default key if nothing set one.
        for (final ItemEntry entry : this.entries) {
            if (BuiltinItemFactories.get(entry.identifier()) == null && factories.get(entry.identifier()) == ItemVersion.DataDriven) {
                descriptions.putIfAbsent(entry.identifier(), ordinaryDescription(entry.identifier()));
            }
        }
        // Drops identifiers without a current id, such as ones registered only with id -1 or whose
        // id went to a later identifier.
        descriptions.keySet().retainAll(this.ids.keySet());
        return Map.copyOf(descriptions);
    }

    private static String ordinaryDescription(final String identifier) {
        // For minecraft:apple this gives item.apple.
        return "item." + Key.stripMinecraftNamespace(identifier);
    }

    public Map<String, ItemFoodProperties> foodProperties() {
        final Map<String, ItemFoodProperties> properties = new HashMap<>();
        for (final ItemEntry entry : this.registrations) {
            final CompoundTag data = entry.componentData();
            if (data == null || !(data.get("components") instanceof final CompoundTag components)) {
                continue;
            }
            // Each registration with components folds into the previous result, starting from
            // NONE, so repeated identifiers accumulate in registration order; unlike the other
            // tables there is no built-in layer.
            properties.compute(entry.identifier(), (identifier, previous) -> (previous == null ? ItemFoodProperties.NONE : previous).withComponentData(components));
        }
        properties.keySet().retainAll(this.ids.keySet());
        return Map.copyOf(properties);
    }

    /**
     * Registered identifiers whose factory resolves to DataDriven, recomputed on each call.
     */
    public Set<String> componentItems() {
        final Map<String, ItemVersion> factories = this.factories();
        return this.ids.keySet().stream()
            .filter(identifier -> factories.get(identifier) == ItemVersion.DataDriven)
            .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Same layering as cookingProperties, but the version step seeds component defaults for
     * DataDriven and legacy defaults for other declared versions, and components apply through a
     * single withComponentData.
     */
    public Map<String, ItemStackingProperties> stackingProperties() {
        final Map<String, ItemVersion> factories = this.factories();
        final Map<String, ItemStackingProperties> properties = new HashMap<>();
        for (final ItemEntry entry : this.registrations) {
            final BuiltinItemFactories.Definition builtin = BuiltinItemFactories.get(entry.identifier());
            if (builtin != null) {
                properties.putIfAbsent(entry.identifier(), builtin.stacking());
            }
        }
        for (final Map.Entry<String, ItemVersion> construction : this.constructionVersions().entrySet()) {
            if (construction.getValue() == ItemVersion.DataDriven) {
                properties.put(construction.getKey(), ComponentItemStackingProperties.DEFAULT);
            } else {
                properties.putIfAbsent(construction.getKey(), LegacyItemStackingProperties.DEFAULT);
            }
        }
        for (final ItemEntry entry : this.registrations) {
            final ItemStackingProperties previous = properties.get(entry.identifier());
            final CompoundTag data = entry.componentData();
            if (previous == null || data == null || !(data.get("components") instanceof final CompoundTag components)) {
                continue;
            }
            properties.put(entry.identifier(), previous.withComponentData(components));
        }

        final Map<String, ItemStackingProperties> result = new HashMap<>();
        for (final String identifier : this.ids.keySet()) {
            final ItemStackingProperties state = properties.get(identifier);
            if (state != null) {
                result.put(identifier, state);
            } else {
                // Identifiers that no step reached get the default for their factory kind, so a
                // componentBased entry gets the component default.
                result.put(identifier, factories.get(identifier) == ItemVersion.DataDriven
                    ? ComponentItemStackingProperties.DEFAULT
                    : LegacyItemStackingProperties.DEFAULT);
            }
        }
        return Map.copyOf(result);
    }

    /**
     * First non-None version per identifier in registration order, including entries with id -1; a
     * new map on each call.
     */
    private Map<String, ItemVersion> constructionVersions() {
        final Map<String, ItemVersion> versions = new LinkedHashMap<>();
        for (final ItemEntry entry : this.registrations) {
            if (entry.version() != ItemVersion.None) {
                versions.putIfAbsent(entry.identifier(), entry.version());
            }
        }
        return versions;
    }

    /**
     * Picks each identifier's ItemVersion by priority: a declared DataDriven version beats all,
     * then the built-in version, then any other declared version mapped to Legacy, then the
     * componentBased flag for entries with a real id. Built-in Legacy plus a DataDriven
     * registration gives DataDriven. The map is rebuilt on each call.
     */
    private Map<String, ItemVersion> factories() {
        final Map<String, ItemVersion> factories = new HashMap<>();
        for (final ItemEntry entry : this.registrations) {
            final BuiltinItemFactories.Definition builtin = BuiltinItemFactories.get(entry.identifier());
            if (builtin != null) {
                factories.putIfAbsent(entry.identifier(), builtin.version());
            }
        }
        for (final Map.Entry<String, ItemVersion> construction : this.constructionVersions().entrySet()) {
            if (construction.getValue() == ItemVersion.DataDriven) {
                factories.put(construction.getKey(), ItemVersion.DataDriven);
            } else {
                factories.putIfAbsent(construction.getKey(), ItemVersion.Legacy);
            }
        }
        for (final ItemEntry entry : this.registrations) {
            if (entry.id() != -1) {
                factories.putIfAbsent(entry.identifier(), entry.componentBased() ? ItemVersion.DataDriven : ItemVersion.Legacy);
            }
        }
        return factories;
    }

}
