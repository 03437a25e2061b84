/*
 * Fills the creative-inventory tab collections from a CreativeCatalog a slice at a time, and
 * refreshes the selected tab's RecipeCollection when that tab is marked dirty. The constructor
 * builds one Collection per view, filled with empty placeholder rows. tick then drives populate,
 * which replaces placeholders in POPULATION_ORDER under a per-call budget and keeps its place in
 * phase, groupIndex, memberIndex and rowIndex between calls. The call after the last view is
 * filled reports completion once, which marks every tab dirty.
 */
package net.draberia.viabedrock.protocol.model;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.ToIntBiFunction;

import net.draberia.viabedrock.api.resourcepack.ui.RecipeCollection;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.CreativeItemCategory;

public final class CreativeInventoryModel {

    /**
     * Search is filled first; the other views follow in this order, which differs from their tab
     * numbers.
     */
    private static final List<View> POPULATION_ORDER = List.of(View.SEARCH, View.CONSTRUCTION, View.NATURE, View.EQUIPMENT, View.ITEMS);

    private final Map<View, Collection> collections = new EnumMap<>(View.class);
    private final long totalEntries;
    private int phase;
    private int groupIndex;
    private int memberIndex;
    private int rowIndex;
    /**
     * One bit per left tab, bit n-1 for tab n, covering tabs 1 to 6; every tab starts out dirty.
     */
    private int dirty = 0b111111;

    public CreativeInventoryModel(final CreativeCatalog catalog, final ToIntBiFunction<View, BedrockItem> evaluation, final BiPredicate<BedrockItem, BedrockItem> identity) {
        Objects.requireNonNull(catalog);
        Objects.requireNonNull(evaluation);
        Objects.requireNonNull(identity);
        long total = 0L;
        for (final View view : POPULATION_ORDER) {
            final List<List<CreativeCatalog.Entry>> groups = new ArrayList<>();
            if (view == View.SEARCH) {
                groups.add(catalog.searchEntries());
            } else {
                // A non-search view takes every group whose category value equals the view's, in
                // catalog order.
                for (int index = 0; index < catalog.groups().size(); index++)
                    if (catalog.groups().get(index).category() == view.category.getValue()) groups.add(catalog.groupEntries(index));
            }
            // Each view gets its own source, with the view bound into the evaluation function.
            final CreativeCatalog.CollectionSource source = catalog.collectionSource(item -> evaluation.applyAsInt(view, item), identity);
            final Collection collection = new Collection(groups, source);
            this.collections.put(view, collection);
            total += collection.entries.size();
        }
        this.totalEntries = total;
    }

    /**
     * Returns true when the tab was dirty, whether or not a refresh happened. Tab 6 has no view,
     * so its bit is cleared without a refresh. Tab numbers outside 1 to 6 never have their bit
     * set, so they return false.
     */
    public boolean tick(final int leftTab, final boolean grouping, final boolean filtering) {
        final int bit = 1 << ((leftTab - 1) & 0x1f);
        // When population finishes, every tab is marked dirty, since a tab refreshed earlier still
        // shows placeholders.
        if (this.populate()) this.invalidateAll();
        if ((this.dirty & bit) <= 0) return false;
        final View selected = View.fromLeftTab(leftTab);
        if (selected != null) {
            final Collection collection = this.collections.get(selected);
            collection.view.refresh(collection.entries, grouping, filtering, false);
            this.dirty &= ~bit;
        } else if (leftTab == 6) {
            this.dirty &= ~bit;
        }
        return true;
    }

    // Fills in roughly an eighth of all entries per call, view by view in population order
    private boolean populate() {
        // Phase equals the view count only once, right after the last view is filled; stepping
        // past it makes ready() true and returns the single completion signal.
        if (this.phase == POPULATION_ORDER.size()) {
            this.phase++;
            return true;
        }
        if (this.ready()) return false;
        // The budget is an eighth of all slots, e.g. 100 slots gives 12 per call. Below 8 slots it
        // would be 0, so it is at least 1.
        int remaining = (int) Math.max(1L, this.totalEntries >>> 3);
        while (this.phase < POPULATION_ORDER.size() && remaining > 0) {
            final Collection collection = this.collections.get(POPULATION_ORDER.get(this.phase));
            // Search is one flat list, so it is filled by rowIndex alone.
            if (this.phase == 0) {
                final List<CreativeCatalog.Entry> search = collection.groups.getFirst();
                final int count = Math.min(remaining, search.size() - this.rowIndex);
                for (int index = 0; index < count; index++) { collection.entries.set(this.rowIndex, collection.source.populate(search.get(this.rowIndex).bedrockItem())); this.rowIndex++; }
                remaining -= count;
            } else {
                while (remaining > 0 && this.groupIndex < collection.groups.size()) {
                    final List<CreativeCatalog.Entry> group = collection.groups.get(this.groupIndex);
                    while (remaining > 0 && this.memberIndex < group.size()) {
                        collection.entries.set(this.rowIndex, collection.source.populate(group.get(this.memberIndex).bedrockItem()));
                        this.memberIndex++;
                        this.rowIndex++;
                        remaining--;
                    }
                    // A group left partly filled keeps groupIndex and memberIndex, so the next
                    // call resumes at the same member.
                    if (this.memberIndex < group.size()) break;
                    this.memberIndex = 0;
                    this.groupIndex++;
                }
            }
            // Rows are filled in the same flattened group order as the placeholders, so rowIndex
            // reaching the size means the view is complete; an empty view completes here without
            // using any budget. Example: 20 entries in total give a budget of 2, so a fresh 5-row
            // view needs three calls, and the spare slot in the third call goes to the next view.
            if (this.rowIndex == collection.entries.size()) {
                this.rowIndex = 0;
                this.groupIndex = 0;
                this.phase++;
            }
        }
        return false;
    }

    public boolean ready() {
        return this.phase > POPULATION_ORDER.size();
    }

    public void invalidate(final View view) {
        this.dirty |= 1 << (view.leftTab - 1);
    }

    public void invalidateAll() {
        this.dirty |= 0b111111;
    }

    public List<CreativeCatalog.CollectionEntry> entries(final View view) {
        // Returns a snapshot in which rows not yet populated appear as empty placeholders with no
        // catalog entry.
        return List.copyOf(this.collections.get(view).entries);
    }

    public RecipeCollection<CreativeCatalog.CollectionEntry, CreativeCatalog.Group> collection(final View view) {
        return this.collections.get(view).view;
    }

    public enum View {
        CONSTRUCTION(1, CreativeItemCategory.Construction),
        EQUIPMENT(2, CreativeItemCategory.Equipment),
        ITEMS(3, CreativeItemCategory.Items),
        NATURE(4, CreativeItemCategory.Nature),
        /**
         * The constructor never reads SEARCH's null category, because search uses searchEntries
         * instead.
         */
        SEARCH(5, null);

        private final int leftTab;
        private final CreativeItemCategory category;

        View(final int leftTab, final CreativeItemCategory category) {
            this.leftTab = leftTab;
            this.category = category;
        }

        public int leftTab() {
            return this.leftTab;
        }

        /**
         * Returns null for tab 6 and for any number that has no view.
         */
        private static View fromLeftTab(final int tab) {
            for (final View view : values()) if (view.leftTab == tab) return view;
            return null;
        }
    }

    private static final class Collection {
        private final List<List<CreativeCatalog.Entry>> groups;
        private final CreativeCatalog.CollectionSource source;
        private final List<CreativeCatalog.CollectionEntry> entries;
        private final RecipeCollection<CreativeCatalog.CollectionEntry, CreativeCatalog.Group> view;

        private Collection(final List<List<CreativeCatalog.Entry>> groups, final CreativeCatalog.CollectionSource source) {
            this.groups = List.copyOf(groups);
            this.source = source;
            this.entries = new ArrayList<>();
            for (final List<CreativeCatalog.Entry> group : groups)
                for (int index = 0; index < group.size(); index++) this.entries.add(new CreativeCatalog.CollectionEntry(BedrockItem.empty(), null));
            this.view = new RecipeCollection<>(source);
        }
    }
}
