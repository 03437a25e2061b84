/*
 * Builds an item catalogue from registration entries and answers queries against it. The
 * constructor copies the entries, has BuiltinItemRegistry create the definitions, and then derives
 * an identifier-to-id map and a tag index. The tag index leaves out owned definitions whose
 * minimum base game version is above the requested one. Most queries resolve a BedrockItem to a
 * definition and cast its receiver to ItemDefinitionProperties to read a single fact. Item
 * creation goes through ItemStackHeader factories, which receive definition lookups and
 * canonicalDefinition as callbacks, and construct turns the resulting header into a BedrockItem.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.draberia.viabedrock.api.chunk.blockstate.BlockItemDescriptor;
import net.draberia.viabedrock.api.model.NativeItemNames;
import net.draberia.viabedrock.protocol.model.recipe.ItemRecipeDescriptor;
import net.draberia.viabedrock.protocol.model.recipe.ItemRecipeKey;

/**
 * Facade over the explicit native item database. Catalog order, display, armor, recipe, creative,
 * stack, and block-placement facts share {@link ItemDefinitionProperties} definition receivers.
 */
public final class ItemRegistry {

    private final NativeItemDefinitions<ItemDefinitionProperties> definitions;
    private final List<ItemEntry> registrations;
    private final Map<String, Integer> ids;
    /**
     * Maps each tag name to its member definitions; the map and every set in it are unmodifiable
     * after construction.
     */
    private final Map<String, Set<NativeItemDefinitions.Definition<?>>> tagIndex;

    public ItemRegistry(final ItemEntry[] registrations) {
        // The shorter constructors fill in BuiltinItemRegistry::resolveBlock and
        // BaseGameVersion.INVALID.
        this(registrations, BuiltinItemRegistry::resolveBlock, BaseGameVersion.INVALID);
    }

    public ItemRegistry(final ItemEntry[] registrations, final BaseGameVersion baseGameVersion) {
        this(registrations, BuiltinItemRegistry::resolveBlock, baseGameVersion);
    }

    public ItemRegistry(final ItemEntry[] registrations, final Function<String, String> resolveBlock) {
        this(registrations, resolveBlock, BaseGameVersion.INVALID);
    }

    public ItemRegistry(final ItemEntry[] registrations, final Function<String, String> resolveBlock, final BaseGameVersion baseGameVersion) {
        // A null version is rejected before any work is done.
        Objects.requireNonNull(baseGameVersion);
        // The array is cloned first, so later writes to the caller's array do not change the
        // registrations; List.of also rejects null entries.
        this.registrations = List.of(registrations.clone());
        this.definitions = BuiltinItemRegistry.create(this.registrations, resolveBlock);
        // toUnmodifiableMap throws if two definitions share an identifier, so identifiers must be
        // unique.
        this.ids = this.definitions.definitions().stream()
                .collect(Collectors.toUnmodifiableMap(NativeItemDefinitions.Definition::identifier, NativeItemDefinitions.Definition::id));
        final Map<String, Set<NativeItemDefinitions.Definition<?>>> index = new HashMap<>();
        for (final NativeItemDefinitions.Definition<ItemDefinitionProperties> definition : this.definitions.ownedDefinitions()) {
            final BaseGameVersion minimum = definition.receiver().minimumBaseGameVersion();
            // A definition is indexed when it has no valid minimum or the requested version is not
            // lower than that minimum; a version equal to the minimum is included.
            if (!minimum.valid() || !baseGameVersion.isLowerThan(minimum)) {
                for (final String tag : definition.receiver().tags()) {
                    index.computeIfAbsent(tag, ignored -> new HashSet<>()).add(definition);
                }
            }
        }
        // Each set is copied into an unmodifiable set so the published index cannot be changed.
        this.tagIndex = index.entrySet().stream()
                .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, entry -> Set.copyOf(entry.getValue())));
    }

    public Map<String, Integer> ids() {
        return this.ids;
    }

    public List<? extends NativeItemDefinitions.Definition<?>> definitions() {
        return this.definitions.definitions();
    }

    public List<ItemEntry> registrations() {
        return this.registrations;
    }

    public NativeItemDefinitions.Definition<?> definition(final String identifier) {
        return this.definitions.exact(identifier);
    }

    public NativeItemDefinitions.Definition<?> definition(final int id) {
        return this.definitions.numeric(id);
    }

    public NativeItemDefinitions.Definition<?> definition(final BedrockItem item) {
        // A null item gives null. A definition already attached to the item wins over a lookup by
        // its identifier.
        if (item == null) return null;
        return item.definition() != null ? item.definition() : this.definition(item.identifier());
    }

    public String identifier(final BedrockItem item) {
        final NativeItemDefinitions.Definition<?> definition = this.definition(item);
        return definition != null ? definition.identifier() : null;
    }

    public List<String> tags(final NativeItemDefinitions.Definition<?> definition) {
        // Receivers are assumed to be ItemDefinitionProperties; a null definition gives an empty
        // list.
        return definition != null ? ((ItemDefinitionProperties) definition.receiver()).tags() : List.of();
    }

    public List<String> tags(final BedrockItem item) {
        return this.tags(this.definition(item));
    }

    public BaseGameVersion minimumBaseGameVersion(final NativeItemDefinitions.Definition<?> definition) {
        // There is no null check here, so a null definition fails.
        return ((ItemDefinitionProperties) definition.receiver()).minimumBaseGameVersion();
    }

    public Set<NativeItemDefinitions.Definition<?>> tagMembers(final String tag) {
        // An empty tag name, and any tag not in the index, give an empty set.
        return tag.isEmpty() ? Set.of() : this.tagIndex.getOrDefault(tag, Set.of());
    }

    public Map<String, Set<NativeItemDefinitions.Definition<?>>> tagIndex() {
        return this.tagIndex;
    }

    public boolean sameDefinition(final BedrockItem first, final BedrockItem second) {
        final NativeItemDefinitions.Definition<?> definition = this.definition(first);
        // Compares by identity and is false when the first item does not resolve.
        return definition != null && definition == this.definition(second);
    }

    public boolean sameItem(final BedrockItem first, final BedrockItem second) {
        final NativeItemDefinitions.Definition<?> firstDefinition = this.definition(first);
        final NativeItemDefinitions.Definition<?> secondDefinition = this.definition(second);
        // Unlike sameDefinition, two distinct definition objects with an equal id and identifier
        // count as the same item.
        return firstDefinition != null && secondDefinition != null
                && firstDefinition.id() == secondDefinition.id()
                && firstDefinition.identifier().equals(secondDefinition.identifier());
    }

    public NativeItemDefinitions.Definition<?> directDefinition(final String name) {
        return this.definitions.direct(name);
    }

    public String associatedBlock(final NativeItemDefinitions.Definition<?> definition) {
        // The associated block is the block identifier stored in the cooking properties.
        return ((ItemDefinitionProperties) definition.receiver()).cooking().blockIdentifier();
    }

    public String identifier(final int id) {
        final NativeItemDefinitions.Definition<ItemDefinitionProperties> definition = this.definitions.numeric(id);
        return definition != null ? definition.identifier() : null;
    }

    public NativeItemDefinitions.Lookup<?> lookup(final String name, final int auxiliary) {
        return this.definitions.lookup(name, auxiliary);
    }

    public NativeItemDefinitions.Lookup<?> lookup(final NativeItemName name) {
        return this.definitions.lookup(name);
    }

    public Integer armorSlot(final BedrockItem item) {
        final NativeItemDefinitions.Definition<?> definition = this.definition(item);
        return definition != null ? ((ItemDefinitionProperties) definition.receiver()).armorSlot() : null;
    }

    public boolean allowsOffhand(final BedrockItem item) {
        final NativeItemDefinitions.Definition<?> definition = this.definition(item);
        return definition != null && ((ItemDefinitionProperties) definition.receiver()).offhand();
    }

    public ItemStackingProperties stackingProperties(final BedrockItem item) {
        final NativeItemDefinitions.Definition<?> definition = this.definition(item);
        return definition != null ? ((ItemDefinitionProperties) definition.receiver()).stacking() : null;
    }

    public int creativeCategory(final int id) {
        final NativeItemDefinitions.Definition<ItemDefinitionProperties> definition = this.definitions.numeric(id);
        // An unknown id reports category 0.
        return definition != null ? definition.receiver().category() : 0;
    }

    boolean assignCreativeCategory(final int id, final int category) {
        final NativeItemDefinitions.Definition<ItemDefinitionProperties> definition = this.definitions.numeric(id);
        if (definition == null) return false;
        // The receiver masks the category to its low 8 bits; the return value tells whether the id
        // existed.
        definition.receiver().category(category);
        return true;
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

    public ItemRecipeKey recipeKey(final BedrockItem item, final BlockItemDescriptor block) {
        final ItemRecipeDescriptor descriptor = this.recipeDescriptor(item, block);
        return descriptor != null ? descriptor.key() : null;
    }

    public ItemRecipeDescriptor recipeDescriptor(final BedrockItem item, final BlockItemDescriptor block) {
        // A null or empty item gives null. Numeric ids found during recipe resolution go through
        // numericRecipeDefinition.
        return item != null && !item.isEmpty()
                ? ItemRecipeDescriptor.fromDefinition(item.identifier(), item.data(), block, this::numericRecipeDefinition)
                : null;
    }

    public BedrockItem createNetworkItem(
            final int itemId,
            final short auxiliaryData,
            final byte amount,
            final ItemStackHeader.Block block,
            final BiFunction<NativeItemDefinitions.Definition<?>, Short, ItemStackHeader.Block> associatedBlock
    ) {
        // ItemStackHeader resolves the definition and block through the callbacks given here, and
        // construct builds the item from the result.
        return construct(ItemStackHeader.fromNetwork(itemId, auxiliaryData, amount, block, associatedBlock, this::definition, this::canonicalDefinition));
    }

    public BedrockItem createRecipeResult(
            final int runtimeId,
            final short metadata,
            final byte amount,
            final ItemStackHeader.Block block,
            final BiFunction<NativeItemDefinitions.Definition<?>, Short, ItemStackHeader.Block> associatedBlock
    ) {
        final NativeItemDefinitions.Definition<?> definition = this.definition(runtimeId);
        // An unknown runtime id gives an empty item instead of failing.
        if (definition == null) return BedrockItem.empty();
        // Items with an associated block use auxiliary 0; others keep the metadata with negatives
        // raised to 0, e.g. -1 becomes 0 and 5 stays 5.
        final short auxiliary = this.associatedBlock(definition) != null ? 0 : (short) Math.max(0, metadata);
        return this.createNetworkItem(runtimeId, auxiliary, amount, block, associatedBlock);
    }

    public BedrockItem createDefinitionItem(
            final NativeItemDefinitions.Definition<?> definition,
            final int metadata,
            final int amount,
            final BiFunction<NativeItemDefinitions.Definition<?>, Short, ItemStackHeader.Block> associatedBlock
    ) {
        return construct(ItemStackHeader.fromDefinition(definition, metadata, amount, associatedBlock, this::definition, this::canonicalDefinition));
    }

    public BedrockItem createNamedItem(
            final String name,
            final int metadata,
            final int amount,
            final BiFunction<NativeItemDefinitions.Definition<?>, Short, ItemStackHeader.Block> associatedBlock
    ) {
        return construct(ItemStackHeader.fromNamed(this.lookup(name, metadata), amount, associatedBlock, this::definition, this::canonicalDefinition));
    }

    static BedrockItem construct(final ItemStackHeader header) {
        // A null header gives an empty item; without a definition the item is built with id 0, and
        // a block runtime id is set only when the header carries a block.
        if (header == null) return BedrockItem.empty();
        final BedrockItem item = header.definition() != null
                ? new BedrockItem(header.definition(), header.metadata(), header.amount())
                : new BedrockItem(0, header.metadata(), header.amount());
        if (header.block() != null) item.setBlockRuntimeId(header.block().runtimeId());
        return item;
    }

    NativeItemDefinitions.Definition<?> canonicalDefinition(final NativeItemDefinitions.Definition<?> definition, final Short associatedAuxiliary) {
        // A definition is looked up again by identifier and auxiliary (0 when none is given) if an
        // auxiliary is supplied, the name has a priority entry, or the alias table calls it
        // metadata-independent. Any other case throws.
        if (associatedAuxiliary != null || this.definitions.priority(definition.identifier()) != null || BuiltinItemAliases.metadataIndependent(definition.identifier())) {
            return this.lookup(new NativeItemName(definition.identifier(), associatedAuxiliary != null ? associatedAuxiliary : 0)).definition();
        }
        throw new IllegalArgumentException("Missing native block auxiliary for metadata-dependent Item " + definition.identifier());
    }

    private NativeItemDefinitions.Definition<?> numericRecipeDefinition(final int id) {
        // The id is narrowed to a short, so 65535 becomes -1; the values 0 and -1 resolve to no
        // definition.
        final short value = (short) id;
        return value != 0 && value != -1 ? this.definition(value) : null;
    }

    public ItemCookingProperties cookingProperties(final BedrockItem item) {
        final NativeItemDefinitions.Definition<?> definition = this.definition(item);
        // Unknown items get NONE instead of null, unlike most per-item queries here.
        return definition != null ? ((ItemDefinitionProperties) definition.receiver()).cooking() : ItemCookingProperties.NONE;
    }

    public Map<String, ItemCookingProperties> cookingProperties() {
        // These bulk maps are rebuilt on every call from all definitions, not only owned ones.
        return this.definitions.definitions().stream()
                .collect(Collectors.toUnmodifiableMap(
                        NativeItemDefinitions.Definition::identifier,
                        definition -> definition.receiver().cooking()
                ));
    }

    public String customName(final String itemIdentifier, final CompoundTag itemData) {
        final NativeItemDefinitions.Definition<ItemDefinitionProperties> definition = this.definitions.exact(itemIdentifier);
        // The written-book flag tells NativeItemNames how to read the custom name; an unknown
        // identifier gives null.
        return definition != null ? NativeItemNames.customName(itemData, definition.receiver().writtenBook()) : null;
    }

    public String componentDescription(final String identifier) {
        final NativeItemDefinitions.Definition<ItemDefinitionProperties> definition = this.definitions.exact(identifier);
        // Only an exact identifier match is used; the value may be null for items that have no
        // description.
        return definition != null ? definition.receiver().description() : null;
    }

    public String ordinaryNameKey(
            final String itemIdentifier,
            final Short auxiliaryData,
            final CompoundTag itemData,
            final ItemNameContext context
    ) {
        final NativeItemDefinitions.Definition<ItemDefinitionProperties> definition = this.definitions.exact(itemIdentifier);
        // Naming is delegated to the receiver's ordinaryName; an unknown identifier gives null.
        return definition != null ? definition.receiver().ordinaryName(auxiliaryData, itemData, context) : null;
    }

    public Map<String, ItemFoodProperties> foodProperties() {
        return this.definitions.definitions().stream()
                .collect(Collectors.toUnmodifiableMap(
                        NativeItemDefinitions.Definition::identifier,
                        definition -> definition.receiver().food()
                ));
    }

    public Set<String> componentItems() {
        // Uses the receiver's component() rule, so builtin items count here only when their
        // version is DataDriven.
        return this.definitions.definitions().stream()
                .filter(definition -> definition.receiver().component())
                .map(NativeItemDefinitions.Definition::identifier)
                .collect(Collectors.toUnmodifiableSet());
    }

    public Map<String, ItemStackingProperties> stackingProperties() {
        return this.definitions.definitions().stream()
                .collect(Collectors.toUnmodifiableMap(
                        NativeItemDefinitions.Definition::identifier,
                        definition -> definition.receiver().stacking()
                ));
    }
}
