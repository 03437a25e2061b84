/*
 * Builds an immutable index of creative inventory entries and groups from caller-supplied lists,
 * and maps Java items back to these entries. The constructor filters the groups and stamps each
 * entry's Java item copy with its net id under ENTRY_KEY. It asks the ItemRegistry whether each
 * entry may join its group, then fills the per-group, per-category, search, net-id and Java-id
 * lookups. creativeEntry tries three things in turn: that stamp, then native stack data in the
 * item's custom data, then variant comparison. CollectionSource exposes the same entries, groups
 * and registry to RecipeCollection, using caller-supplied evaluation and identity functions.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;
import com.viaversion.viaversion.api.minecraft.data.StructuredDataKey;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.minecraft.item.StructuredItem;
import com.viaversion.viaversion.api.minecraft.item.data.PotionContents;
import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectMap;
import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.ToIntFunction;

import net.draberia.viabedrock.api.model.NativeItemStackData;
import net.draberia.viabedrock.api.resourcepack.ui.RecipeCollection;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.CreativeItemCategory;

public final class CreativeCatalog {
    /**
     * The constructor writes this key into each entry's Java item custom data, and creativeEntry
     * reads it back. A missing or non-int value reads as 0, which means no marker.
     */
    private static final String ENTRY_KEY = "viabedrock:creative_entry";
    private static final CreativeCatalog EMPTY = new CreativeCatalog(List.of(), List.of(), new ItemRegistry(new ItemEntry[0]));

    private final List<Group> groups;
    private final ItemRegistry registry;
    private final List<Entry> entries;
    private final List<Entry> searchEntries;
    private final List<List<Entry>> groupEntries;
    private final Map<CreativeItemCategory, List<Entry>> categoryEntries;
    /**
     * Keyed by net id. If two entries share a net id, the later one replaces the earlier.
     */
    private final Int2ObjectMap<Entry> byEntryId = new Int2ObjectOpenHashMap<>();
    /**
     * Holds one entry per Java item id: the last canonical entry, or the first entry if none is
     * canonical.
     */
    private final Int2ObjectMap<Entry> byJavaItemId = new Int2ObjectOpenHashMap<>();

    public CreativeCatalog(final List<Group> groups, final List<Entry> entries, final ItemRegistry registry) {
        this.registry = Objects.requireNonNull(registry);

        final List<Group> registeredGroups = new ArrayList<>(groups.size());
        final Map<Integer, Set<String>> names = new HashMap<>();
        for (final Group group : groups) {
            // Groups outside categories 1 to 5 are dropped. Entry group indexes are then checked
            // against positions in this filtered list, not in the input list.
            if (group.category() < 1 || group.category() > 5) {
                continue;
            }
            // Groups with an empty name are always kept and get empty icons. A named group is kept
            // only the first time its name appears within a category, so a second "wood" in
            // category 2 is dropped while "wood" in category 3 is kept.
            if (group.name().isEmpty() || names.computeIfAbsent(group.category(), ignored -> new HashSet<>()).add(group.name())) {
                registeredGroups.add(new Group(group.category(), group.name(), group.name().isEmpty() ? BedrockItem.empty() : group.bedrockIcon().copy(), group.name().isEmpty() ? StructuredItem.empty() : group.icon().copy()));
            }
        }
        this.groups = List.copyOf(registeredGroups);

        final List<List<Entry>> members = new ArrayList<>(this.groups.size());
        for (int index = 0; index < this.groups.size(); index++) {
            members.add(new ArrayList<>());
        }

        final List<Entry> marked = new ArrayList<>(entries.size());
        for (final Entry entry : entries) {
            // The existing custom data is copied before the marker is added, so the caller's item
            // and tag are left untouched and other custom keys survive.
            final Item javaItem = entry.javaItem().copy();
            final CompoundTag data = javaItem.dataContainer().get(StructuredDataKey.CUSTOM_DATA);
            final CompoundTag markedData = data != null ? data.copy() : new CompoundTag();
            markedData.putInt(ENTRY_KEY, entry.netId());
            javaItem.dataContainer().set(StructuredDataKey.CUSTOM_DATA, markedData);
            final int groupIndex = entry.groupIndex();
            // Because of the short-circuit, the registry is consulted only for an in-range index.
            // If it refuses the category, the entry is stored with group index -1 and joins no
            // member list.
            final boolean grouped = groupIndex >= 0 && groupIndex < this.groups.size()
                    && registry.assignCreativeCategory(entry.bedrockItem().identifier(), this.groups.get(groupIndex).category());
            final Entry markedEntry = new Entry(entry.netId(), grouped ? groupIndex : -1, entry.bedrockItem().copy(), javaItem, entry.bedrockOnly(), entry.canonical());
            marked.add(markedEntry);
            if (grouped) {
                members.get(groupIndex).add(markedEntry);
            }
            this.byEntryId.put(entry.netId(), markedEntry);
            final Entry previous = this.byJavaItemId.get(javaItem.identifier());
            // Example: with non-canonical A and then canonical B for the same Java id, B replaces
            // A. A later non-canonical C does not replace B.
            if (previous != null && !markedEntry.canonical()) {
                continue;
            }
            this.byJavaItemId.put(javaItem.identifier(), markedEntry);
        }
        this.entries = List.copyOf(marked);
        this.groupEntries = members.stream().map(List::copyOf).toList();
        // Groups sharing a category are concatenated in group order, each group's members in entry
        // order.
        final Map<CreativeItemCategory, List<Entry>> categories = new EnumMap<>(CreativeItemCategory.class);
        for (int index = 0; index < this.groups.size(); index++) {
            categories.computeIfAbsent(CreativeItemCategory.getByValue(this.groups.get(index).category()), ignored -> new ArrayList<>()).addAll(this.groupEntries.get(index));
        }
        categories.replaceAll((category, values) -> List.copyOf(values));
        this.categoryEntries = Map.copyOf(categories);
        // Only entries whose registry category is 1 to 4 are searchable. Category 5 entries and
        // entries with any other value are left out, whether or not they are grouped.
        this.searchEntries = this.entries.stream()
                .filter(entry -> {
                    final int category = registry.creativeCategory(entry.bedrockItem().identifier());
                    return category >= 1 && category <= 4;
                })
                .toList();
    }

    public static CreativeCatalog empty() {
        return EMPTY;
    }

    public List<Group> groups() {
        return this.groups;
    }

    public List<Entry> entries() {
        return this.entries;
    }

    public List<Entry> searchEntries() {
        return this.searchEntries;
    }

    /**
     * Indexes follow groups(). An out-of-range index throws IndexOutOfBoundsException.
     */
    public List<Entry> groupEntries(final int groupIndex) {
        return this.groupEntries.get(groupIndex);
    }

    /**
     * Categories with no registered group give an empty list.
     */
    public List<Entry> categoryEntries(final CreativeItemCategory category) {
        return this.categoryEntries.getOrDefault(category, List.of());
    }

    public CollectionSource collectionSource(final ToIntFunction<BedrockItem> evaluation, final BiPredicate<BedrockItem, BedrockItem> identity) {
        return new CollectionSource(evaluation, identity);
    }

    public boolean containsJavaItem(final int identifier) {
        return this.byJavaItemId.containsKey(identifier);
    }

    public Entry creativeEntry(final Item javaItem) {
        final CompoundTag data = javaItem.dataContainer().get(StructuredDataKey.CUSTOM_DATA);
        final int entryId = data != null && data.get(ENTRY_KEY) instanceof final IntTag id ? id.asInt() : 0;
        // A nonzero marker decides the result on its own. It returns null when no entry has that
        // id or the entry's Java item id differs, and never falls through to the later checks.
        if (entryId != 0) {
            final Entry entry = this.byEntryId.get(entryId);
            return entry != null && entry.javaItem().identifier() == javaItem.identifier() ? entry : null;
        }

        final NativeItemStackData nativeStack = data == null ? null : NativeItemStackData.fromTag(data.getCompoundTag("viabedrock:item_stack"));
        // When native stack data is present, the first entry with the same Java id and equal stack
        // data wins. With no such entry the result is null, without comparing variants.
        if (nativeStack != null) {
            for (final Entry entry : this.entries) {
                if (entry.javaItem().identifier() == javaItem.identifier() && nativeStack.equals(NativeItemStackData.fromItem(entry.bedrockItem()))) {
                    return entry;
                }
            }
            return null;
        }

        Entry match = null;
        boolean ambiguous = false;
        for (final Entry entry : this.entries) {
            if (entry.javaItem().identifier() == javaItem.identifier() && sameVariants(javaItem, entry.javaItem())) {
                // A canonical candidate replaces a non-canonical one and clears ambiguity. Two
                // candidates of equal canonical status but different native stack data make the
                // result null. Example: canonical X and canonical Y with different stacks give
                // null, but adding non-canonical Z does not change that.
                if (match == null || entry.canonical() && !match.canonical()) {
                    match = entry;
                    ambiguous = false;
                } else if (entry.canonical() == match.canonical() && !NativeItemStackData.fromItem(entry.bedrockItem()).equals(NativeItemStackData.fromItem(match.bedrockItem()))) {
                    ambiguous = true;
                }
            }
        }
        return ambiguous ? null : match;
    }

    /**
     * Only potion contents, block state and instrument are compared, and any other component
     * difference is ignored.
     */
    private static boolean sameVariants(final Item left, final Item right) {
        return samePotion(left.dataContainer().get(StructuredDataKey.POTION_CONTENTS1_21_2), right.dataContainer().get(StructuredDataKey.POTION_CONTENTS1_21_2))
                && Objects.equals(left.dataContainer().get(StructuredDataKey.BLOCK_STATE), right.dataContainer().get(StructuredDataKey.BLOCK_STATE))
                && Objects.equals(left.dataContainer().get(StructuredDataKey.INSTRUMENT26_1), right.dataContainer().get(StructuredDataKey.INSTRUMENT26_1));
    }

    private static boolean samePotion(final PotionContents left, final PotionContents right) {
        // Two nulls are equal, and one null is not. Custom effects are compared element by element
        // with Arrays.equals.
        return left == right || left != null && right != null
                && Objects.equals(left.potion(), right.potion())
                && Objects.equals(left.customColor(), right.customColor())
                && Objects.equals(left.customName(), right.customName())
                && Arrays.equals(left.customEffects(), right.customEffects());
    }

    /**
     * groupIndex is -1 when the entry belongs to no registered group.
     */
    public record Entry(int netId, int groupIndex, BedrockItem bedrockItem, Item javaItem, boolean bedrockOnly, boolean canonical) {
    }

    public record Group(int category, String name, BedrockItem bedrockIcon, Item icon) {
    }

    public record CollectionEntry(BedrockItem item, Entry catalogEntry) {
    }

    /**
     * As an inner class, it reads the enclosing catalog's entries, group lists and registry
     * directly.
     */
    public final class CollectionSource implements RecipeCollection.Source<CollectionEntry, Group> {
        private final ToIntFunction<BedrockItem> evaluation;
        private final BiPredicate<BedrockItem, BedrockItem> identity;

        private CollectionSource(final ToIntFunction<BedrockItem> evaluation, final BiPredicate<BedrockItem, BedrockItem> identity) {
            this.evaluation = Objects.requireNonNull(evaluation);
            this.identity = Objects.requireNonNull(identity);
        }

        /**
         * The item is copied first. The row links to the first catalog entry, in entry order, that
         * the identity predicate matches, or to null when none does.
         */
        public CollectionEntry populate(final BedrockItem item) {
            final BedrockItem snapshot = Objects.requireNonNull(item).copy();
            for (final Entry entry : CreativeCatalog.this.entries) {
                if (this.identity.test(entry.bedrockItem(), snapshot)) {
                    return new CollectionEntry(snapshot, entry);
                }
            }
            return new CollectionEntry(snapshot, null);
        }

        @Override
        public int evaluate(final CollectionEntry entry) {
            return this.evaluation.applyAsInt(entry.item());
        }

        @Override
        public boolean valid(final CollectionEntry entry) {
            // A row is valid only when its item is non-empty and the registry has a definition for
            // it.
            return !entry.item().isEmpty() && CreativeCatalog.this.registry.definition(entry.item()) != null;
        }

        @Override
        public Group group(final CollectionEntry row) {
            final Entry entry = row.catalogEntry();
            // Returns null for rows with no catalog entry, for ungrouped entries, and for groups
            // with fewer than two members. It also returns null when the group's Bedrock icon has
            // no registry definition.
            final int index = entry != null ? entry.groupIndex() : -1;
            if (index < 0 || CreativeCatalog.this.groupEntries.get(index).size() < 2) {
                return null;
            }
            final Group group = CreativeCatalog.this.groups.get(index);
            return CreativeCatalog.this.registry.definition(group.bedrockIcon()) == null ? null : group;
        }

        @Override
        public boolean sameHeader(final Group first, final Group second) {
            // Headers match only when the icon amounts are equal and the identity predicate
            // accepts the two icons.
            return first.bedrockIcon().amount() == second.bedrockIcon().amount() && this.identity.test(first.bedrockIcon(), second.bedrockIcon());
        }
    }
}
