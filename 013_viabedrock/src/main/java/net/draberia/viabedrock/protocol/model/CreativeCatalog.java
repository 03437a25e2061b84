/*
 * Builds a read-only creative-menu catalog from Bedrock groups and entries. It filters the groups,
 * writes each entry's net id into a copy of its Java item, and indexes entries by group, category,
 * net id and Java item id. The constructor calls registry.assignCreativeCategory for each entry it
 * places in a group, and only afterwards reads categories back from the registry to build the
 * search list, so that list reflects those assignments. creativeEntry maps a Java item back to its
 * entry: first by the stamped id, then by a stored native stack, then by matching variant
 * components. CollectionSource feeds the entries to RecipeCollection, resolving any Bedrock item
 * to an entry through a caller-supplied identity predicate.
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
     * Custom-data key under which the constructor stores each entry's net id on its Java item, so
     * creativeEntry can find the entry without comparing components.
     */
    private static final String ENTRY_KEY = "viabedrock:creative_entry";
    private static final CreativeCatalog EMPTY = new CreativeCatalog(List.of(), List.of(), new ItemRegistry(new ItemEntry[0]));

    private final List<Group> groups;
    private final List<Entry> entries;
    private final List<Entry> searchEntries;
    private final List<List<Entry>> groupEntries;
    private final Map<CreativeItemCategory, List<Entry>> categoryEntries;
    /**
     * Keyed by net id; when two entries share a net id, the later one replaces the earlier.
     */
    private final Int2ObjectMap<Entry> byEntryId = new Int2ObjectOpenHashMap<>();
    /**
     * Holds one entry per Java item id: the first one seen, unless a later canonical entry
     * replaces it, so the last canonical entry wins.
     */
    private final Int2ObjectMap<Entry> byJavaItemId = new Int2ObjectOpenHashMap<>();
    private final ItemRegistry registry;

    public CreativeCatalog(final List<Group> groups, final List<Entry> entries, final ItemRegistry registry) {
        this.registry = Objects.requireNonNull(registry);
        final List<Group> registeredGroups = new ArrayList<>(groups.size());
        final Map<Integer, Set<String>> names = new HashMap<>();
        for (final Group group : groups) {
            // Groups with a category outside 1 to 5 are dropped.
            if (group.category() < 1 || group.category() > 5) continue;
            // A named group is dropped when its category already holds a group with that name, so
            // the first one wins. Unnamed groups are never deduplicated and get empty icons.
            if (!group.name().isEmpty() && !names.computeIfAbsent(group.category(), ignored -> new HashSet<>()).add(group.name())) continue;
            registeredGroups.add(new Group(group.category(), group.name(), group.name().isEmpty() ? BedrockItem.empty() : group.bedrockIcon().copy(), group.name().isEmpty() ? StructuredItem.empty() : group.icon().copy()));
        }
        this.groups = List.copyOf(registeredGroups);

        final List<List<Entry>> members = new ArrayList<>(this.groups.size());
        for (int index = 0; index < this.groups.size(); index++) members.add(new ArrayList<>());
        final List<Entry> marked = new ArrayList<>(entries.size());
        for (final Entry entry : entries) {
            // Both the Java item and its custom-data tag are copied before the key is written, so
            // the marker goes only onto the copies this catalog keeps.
            final Item javaItem = entry.javaItem().copy();
            final CompoundTag data = javaItem.dataContainer().get(StructuredDataKey.CUSTOM_DATA);
            final CompoundTag markedData = data != null ? data.copy() : new CompoundTag();
            markedData.putInt(ENTRY_KEY, entry.netId());
            javaItem.dataContainer().set(StructuredDataKey.CUSTOM_DATA, markedData);
            final int groupIndex = entry.groupIndex();
            // An entry counts as grouped only if its index falls inside the filtered group list
            // and the registry accepts that group's category for its Bedrock identifier. Otherwise
            // it is stored with groupIndex -1 and appears in no group or category list.
            final boolean grouped = groupIndex >= 0 && groupIndex < this.groups.size() && registry.assignCreativeCategory(entry.bedrockItem().identifier(), this.groups.get(groupIndex).category());
            final Entry markedEntry = new Entry(entry.netId(), grouped ? groupIndex : -1, entry.bedrockItem().copy(), javaItem, entry.bedrockOnly(), entry.canonical());
            marked.add(markedEntry);
            if (grouped) members.get(groupIndex).add(markedEntry);
            byEntryId.put(entry.netId(), markedEntry);
            final Entry previous = byJavaItemId.get(javaItem.identifier());
            if (previous == null || markedEntry.canonical()) byJavaItemId.put(javaItem.identifier(), markedEntry);
        }
        this.entries = List.copyOf(marked);
        this.groupEntries = members.stream().map(List::copyOf).toList();
        final Map<CreativeItemCategory, List<Entry>> categories = new EnumMap<>(CreativeItemCategory.class);
        // Groups are mapped to a CreativeItemCategory by their numeric category; when several
        // groups share a category, their entries are concatenated in group order.
        for (int index = 0; index < this.groups.size(); index++)
            categories.computeIfAbsent(CreativeItemCategory.getByValue(this.groups.get(index).category()), ignored -> new ArrayList<>()).addAll(this.groupEntries.get(index));
        categories.replaceAll((category, values) -> List.copyOf(values));
        this.categoryEntries = Map.copyOf(categories);
        // Search keeps only entries whose registry category is 1 to 4, read after the assignments
        // above, so category 5 and any other value are left out.
        this.searchEntries = this.entries.stream().filter(entry -> { final int category = registry.creativeCategory(entry.bedrockItem().identifier()); return category >= 1 && category <= 4; }).toList();
    }

    public static CreativeCatalog empty() {
        return EMPTY;
    }

    public List<Group> groups() { return this.groups; }
    public List<Entry> entries() { return this.entries; }
    public List<Entry> searchEntries() { return this.searchEntries; }
    public List<Entry> groupEntries(final int groupIndex) { return this.groupEntries.get(groupIndex); }
    public List<Entry> categoryEntries(final CreativeItemCategory category) { return this.categoryEntries.getOrDefault(category, List.of()); }
    public CollectionSource collectionSource(final ToIntFunction<BedrockItem> evaluation, final BiPredicate<BedrockItem, BedrockItem> identity) { return new CollectionSource(evaluation, identity); }
    public boolean containsJavaItem(final int identifier) { return this.byJavaItemId.containsKey(identifier); }

    /**
     * Three lookups run in order, and each one is final once reached. For example, a nonzero
     * stamped id whose entry has a different Java item id yields null rather than falling through
     * to the next lookup.
     */
    public Entry creativeEntry(final Item javaItem) {
        final CompoundTag data = javaItem.dataContainer().get(StructuredDataKey.CUSTOM_DATA);
        final int entryId = data != null && data.get(ENTRY_KEY) instanceof final IntTag id ? id.asInt() : 0;
        if (entryId != 0) {
            final Entry entry = byEntryId.get(entryId);
            return entry != null && entry.javaItem().identifier() == javaItem.identifier() ? entry : null;
        }
        // The native-stack path returns the first entry with the same Java id and equal native
        // data, or null if none matches; it never falls through to variant matching.
        final NativeItemStackData nativeStack = data == null ? null : NativeItemStackData.fromTag(data.getCompoundTag("viabedrock:item_stack"));
        if (nativeStack != null) {
            for (final Entry entry : this.entries) {
                if (entry.javaItem().identifier() == javaItem.identifier() && nativeStack.equals(NativeItemStackData.fromItem(entry.bedrockItem()))) return entry;
            }
            return null;
        }
        // Variant matching prefers canonical entries: a canonical match replaces a non-canonical
        // one and clears any ambiguity. Example: non-canonical A, canonical B, then canonical C
        // with different native data gives B, then ambiguous, so null; with only A and B the
        // result is B.
        Entry match = null;
        boolean ambiguous = false;
        for (final Entry entry : this.entries) {
            if (entry.javaItem().identifier() != javaItem.identifier() || !sameVariants(javaItem, entry.javaItem())) {
                continue;
            }
            if (match == null || (entry.canonical() && !match.canonical())) {
                match = entry;
                ambiguous = false;
            } else {
                if (entry.canonical() == match.canonical() && !NativeItemStackData.fromItem(entry.bedrockItem()).equals(NativeItemStackData.fromItem(match.bedrockItem()))) {
                    ambiguous = true;
                }
            }
        }
        return ambiguous ? null : match;
    }

    /**
     * Two items count as the same variant when their potion contents, block state and instrument
     * components are equal; a component absent on both sides counts as equal.
     */
    private static boolean sameVariants(final Item left, final Item right) {
        return samePotion(left.dataContainer().get(StructuredDataKey.POTION_CONTENTS1_21_2), right.dataContainer().get(StructuredDataKey.POTION_CONTENTS1_21_2)) && Objects.equals(left.dataContainer().get(StructuredDataKey.BLOCK_STATE), right.dataContainer().get(StructuredDataKey.BLOCK_STATE)) && Objects.equals(left.dataContainer().get(StructuredDataKey.INSTRUMENT26_1), right.dataContainer().get(StructuredDataKey.INSTRUMENT26_1));
    }

    private static boolean samePotion(final PotionContents left, final PotionContents right) {
        // Custom effects are compared element by element with Arrays.equals, because an array's
        // own equals only checks identity.
        return left == right || left != null && right != null && Objects.equals(left.potion(), right.potion()) && Objects.equals(left.customColor(), right.customColor()) && Objects.equals(left.customName(), right.customName()) && Arrays.equals(left.customEffects(), right.customEffects());
    }

    public record Group(int category, String name, BedrockItem bedrockIcon, Item icon) {
    }

    /**
     * groupIndex is -1 for ungrouped entries, and canonical decides precedence both in
     * byJavaItemId and in creativeEntry.
     */
    public record Entry(int netId, int groupIndex, BedrockItem bedrockItem, Item javaItem, boolean bedrockOnly, boolean canonical) {
    }

    public record CollectionEntry(BedrockItem item, Entry catalogEntry) {
    }

    public final class CollectionSource implements RecipeCollection.Source<CollectionEntry, Group> {
        private final ToIntFunction<BedrockItem> evaluation;
        private final BiPredicate<BedrockItem, BedrockItem> identity;

        private CollectionSource(final ToIntFunction<BedrockItem> evaluation, final BiPredicate<BedrockItem, BedrockItem> identity) {
            this.evaluation = Objects.requireNonNull(evaluation);
            this.identity = Objects.requireNonNull(identity);
        }

        /**
         * The item is copied first, so later changes to the caller's item do not reach the row.
         * The row links to the first catalog entry that identity matches, or to none.
         */
        public CollectionEntry populate(final BedrockItem item) {
            final BedrockItem snapshot = Objects.requireNonNull(item).copy();
            for (final Entry entry : CreativeCatalog.this.entries)
                if (this.identity.test(entry.bedrockItem(), snapshot)) return new CollectionEntry(snapshot, entry);
            return new CollectionEntry(snapshot, null);
        }

        @Override public int evaluate(final CollectionEntry entry) { return this.evaluation.applyAsInt(entry.item()); }
        /**
         * A row is valid only when its item is non-empty and the registry has a definition for its
         * identifier.
         */
        @Override public boolean valid(final CollectionEntry entry) { return !entry.item().isEmpty() && CreativeCatalog.this.registry.definition(entry.item().identifier()) != null; }
        /**
         * A row gets a group header only if its entry is grouped, the group has at least two
         * members, and the registry defines the group icon's identifier; otherwise this returns
         * null.
         */
        @Override public Group group(final CollectionEntry row) { final Entry entry = row.catalogEntry(); final int index = entry != null ? entry.groupIndex() : -1; if (index < 0 || CreativeCatalog.this.groupEntries.get(index).size() < 2) return null; final Group group = CreativeCatalog.this.groups.get(index); return CreativeCatalog.this.registry.definition(group.bedrockIcon().identifier()) != null ? group : null; }
        /**
         * Two headers match when their icon amounts are equal and identity treats the icons as the
         * same item.
         */
        @Override public boolean sameHeader(final Group first, final Group second) { return first.bedrockIcon().amount() == second.bedrockIcon().amount() && this.identity.test(first.bedrockIcon(), second.bedrockIcon()); }
    }
}
