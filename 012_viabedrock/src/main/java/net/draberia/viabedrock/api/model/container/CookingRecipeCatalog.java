/*
 * Builds a per-connection snapshot of the cooking recipes that a furnace-style container accepts
 * and whose first result maps to a known item other than air. Entries are ordered by
 * CookingRecipeOrder.registryOrder, keyed on each recipe's unique id. For each unlocked recipe,
 * the constructor gathers the expanded inputs of every unlocked recipe whose output matches its
 * output under matchesStackQuery. Recipes for the same result therefore share one set of accepted
 * inputs. The recipe and inputs lookups answer only while the catalog is still current for the
 * connection's CraftingDataTracker, and return null after that.
 */
package net.draberia.viabedrock.api.model.container;

import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.model.container.block.FurnaceContainer;
import net.draberia.viabedrock.api.resourcepack.ui.CookingRecipeOrder;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.NativeItemDefinitions;
import net.draberia.viabedrock.protocol.model.recipe.ItemDescriptor;
import net.draberia.viabedrock.protocol.model.recipe.ShapelessRecipe;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.CraftingDataStorage;
import net.draberia.viabedrock.protocol.storage.CraftingDataTracker;

public final class CookingRecipeCatalog {

    private final UserConnection user;
    private final CraftingDataTracker.RecipeCatalog catalog;
    private final List<CraftingDataTracker.CatalogEntry> entries;
    /**
     * Keys are compared by identity, so callers must pass the same CraftingDataStorage instance
     * found in entries; an equal but distinct object finds nothing.
     */
    private final Map<CraftingDataStorage, List<BedrockItem>> inputs = new IdentityHashMap<>();

    public CookingRecipeCatalog(final UserConnection user, final FurnaceContainer container) {
        this.user = user;
        final ItemRewriter items = user.get(ItemRewriter.class);
        // The predicate handed to the tracker keeps a recipe only if the container accepts it and
        // output can resolve it, so unusable outputs never reach entries.
        this.catalog = user.get(CraftingDataTracker.class).recipeCatalog(data -> container.acceptsRecipe(data) && output(items, data) != null);
        this.entries = CookingRecipeOrder.registryOrder(this.catalog.entries(), entry -> entry.data().recipe().getUniqueId());
        for (final CraftingDataTracker.CatalogEntry entry : this.entries) {
            final BedrockItem output = output(items, entry.data());
            // Locked recipes get no inputs mapping, so inputs returns null for them.
            if (!entry.unlocked() || output == null) continue;
            final List<BedrockItem> alternatives = new ArrayList<>();
            for (final CraftingDataTracker.CatalogEntry candidate : this.entries) {
                final BedrockItem result = output(items, candidate.data());
                // The inner loop also visits entry itself. If two unlocked recipes yield the same
                // item, each list holds the expanded first ingredient of both. The casts assume
                // each recipe is shapeless with at least one ingredient.
                if (candidate.unlocked() && result != null && items.matchesStackQuery(output, result)) alternatives.addAll(CookingRecipeInputs.expand(user, ((ShapelessRecipe) candidate.data().recipe()).getIngredients().getFirst()));
            }
            this.inputs.put(entry.data(), List.copyOf(alternatives));
        }
    }

    /**
     * Takes the recipe's first result and returns null when it is empty, unknown to the item
     * registry, or registered as minecraft:air.
     */
    private static BedrockItem output(final ItemRewriter items, final CraftingDataStorage data) {
        final BedrockItem output = ((ShapelessRecipe) data.recipe()).getResults().getFirst();
        final NativeItemDefinitions.Definition<?> definition = items.getItemRegistry().definition(output);
        return !output.isEmpty() && definition != null && !"minecraft:air".equals(definition.identifier()) ? output : null;
    }

    public boolean current(final CraftingDataTracker tracker) {
        return this.catalog.current(tracker);
    }

    public long revision() {
        return this.catalog.revision();
    }

    public List<CraftingDataTracker.CatalogEntry> entries() {
        return this.entries;
    }

    /**
     * Returns null instead of a recipe from an outdated snapshot once the tracker no longer
     * considers this catalog current.
     */
    public CraftingDataStorage recipe(final int id) {
        return this.current(this.user.get(CraftingDataTracker.class)) ? this.catalog.recipe(id) : null;
    }

    public List<BedrockItem> inputs(final CraftingDataStorage data) {
        final List<BedrockItem> alternatives = this.inputs.get(data);
        // Each item is copied so callers can change amounts without altering the cached list. The
        // result is null when the catalog is stale or data has no mapping.
        return this.current(this.user.get(CraftingDataTracker.class)) && alternatives != null ? alternatives.stream().map(BedrockItem::copy).toList() : null;
    }

}
