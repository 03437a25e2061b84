/*
 * Builds a per-connection snapshot of the cooking recipes that a furnace-type container accepts
 * and whose first result is a real item, sorted by recipe unique id. For each unlocked recipe it
 * precomputes source items from every unlocked recipe whose output matches, keyed by recipe
 * instance. Both lookups, recipe and inputs, check the connection's current CraftingDataTracker
 * through current and return null once this snapshot is outdated. Callers can compare revision to
 * notice a rebuilt catalogue.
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
import net.draberia.viabedrock.protocol.model.ItemEntry;
import net.draberia.viabedrock.protocol.model.recipe.ShapelessRecipe;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.CraftingDataStorage;
import net.draberia.viabedrock.protocol.storage.CraftingDataTracker;

/**
 * Cooking recipes accepted by a furnace-type menu, in registry order.
 *
 * <p>The entry list also contains locked recipes; input alternatives are only collected for unlocked ones.</p>
 */
public final class CookingRecipeCatalog {

    private final UserConnection user;
    private final CraftingDataTracker.RecipeCatalog catalog;
    private final List<CraftingDataTracker.CatalogEntry> entries;
    /** Input alternatives grouped by recipe, not by individual source stack. */
    private final Map<CraftingDataStorage, List<BedrockItem>> inputs = new IdentityHashMap<>();

    public CookingRecipeCatalog(final UserConnection user, final FurnaceContainer container) {
        this.user = user;
        final ItemRewriter items = user.get(ItemRewriter.class);
        // The filter keeps only recipes the container accepts and whose output passes the air and
        // registry checks in output.
        this.catalog = user.get(CraftingDataTracker.class).recipeCatalog(data -> {
            return container.acceptsRecipe(data) && output(items, data) != null;
        });
        // Entries, locked ones included, are sorted by the recipe's unique id through
        // CookingRecipeOrder.
        this.entries = CookingRecipeOrder.registryOrder(this.catalog.entries(), entry -> entry.data().recipe().getUniqueId());

        for (final CraftingDataTracker.CatalogEntry entry : this.entries) {
            final BedrockItem output = output(items, entry.data());
            if (!entry.unlocked() || output == null) {
                continue;
            }

            // Every recipe whose output matches this one's contributes its inputs. For example,
            // two unlocked recipes with equal outputs but different inputs both end up with both
            // inputs. This is quadratic in the number of entries.
            final List<BedrockItem> alternatives = new ArrayList<>();
            for (final CraftingDataTracker.CatalogEntry candidate : this.entries) {
                final BedrockItem candidateOutput = output(items, candidate.data());
                if (!candidate.unlocked() || candidateOutput == null
                        || !items.matchesCookingOutput(output, candidateOutput)) {
                    continue;
                }
                // Only the first ingredient of the shapeless recipe is expanded into concrete
                // source stacks.
                alternatives.addAll(CookingRecipeInputs.expand(user, ((ShapelessRecipe) candidate.data().recipe()).getIngredients().getFirst()));
            }
            // The map is keyed by identity, so inputs only finds a recipe when given the same
            // CraftingDataStorage instance that entries or recipe returned. The stored list is
            // immutable.
            this.inputs.put(entry.data(), List.copyOf(alternatives));
        }
    }

    /**
     * Returns null when the first result is empty, has no registry definition, or is defined as
     * air.
     */
    private static BedrockItem output(final ItemRewriter items, final CraftingDataStorage data) {
        final BedrockItem output = ((ShapelessRecipe) data.recipe()).getResults().getFirst();
        final ItemEntry definition = items.getItemRegistry().definition(output.identifier());
        if (output.isEmpty() || definition == null || "minecraft:air".equals(definition.identifier())) {
            return null;
        }
        return output;
    }

    public boolean current(final CraftingDataTracker latest) {
        return this.catalog.current(latest);
    }

    public long revision() {
        return this.catalog.revision();
    }

    public List<CraftingDataTracker.CatalogEntry> entries() {
        return this.entries;
    }

    public CraftingDataStorage recipe(final int id) {
        // Yields null instead of a recipe from an outdated catalogue.
        return this.current(this.user.get(CraftingDataTracker.class)) ? this.catalog.recipe(id) : null;
    }

    /**
     * Detached copies of the source options for a recipe selected from this catalogue, or null when the
     * catalogue is outdated or the recipe has none.
     */
    public List<BedrockItem> inputs(final CraftingDataStorage data) {
        final List<BedrockItem> alternatives = this.inputs.get(data);
        // Each element is copied, so callers can change amounts without touching the cached
        // alternatives.
        return this.current(this.user.get(CraftingDataTracker.class)) && alternatives != null
                ? alternatives.stream().map(BedrockItem::copy).toList()
                : null;
    }
}
