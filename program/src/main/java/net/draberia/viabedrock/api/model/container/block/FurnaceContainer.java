/*
 * Models a three-slot cooking container whose type selects furnace, blast furnace or smoker
 * behaviour, maps its slots to Bedrock container names and its data ids to Java ones, and fills it
 * from the player's inventory for a chosen recipe. acceptsRecipe filters shapeless
 * single-ingredient recipes by the type's tag, recipeInputs expands that ingredient into concrete
 * items, and recipeAvailability scores them against the furnace slots, the inventory and
 * optionally the cursor. handleRecipePlacement builds a FurnaceRecipePlacement plan, records a
 * request holding pre-placement snapshots, applies the plan locally, pushes both containers to the
 * Java client and then sends the Bedrock request.
 */
package net.draberia.viabedrock.api.model.container.block;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.api.model.container.CookingRecipeAvailability;
import net.draberia.viabedrock.api.model.container.CookingRecipeCatalog;
import net.draberia.viabedrock.api.model.container.CookingRecipeInputs;
import net.draberia.viabedrock.api.model.container.CookingRecipeSources;
import net.draberia.viabedrock.api.model.container.FurnaceRecipePlacement;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.TextProcessingEventOrigin;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.model.ItemEntry;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestInfo;
import net.draberia.viabedrock.protocol.model.recipe.ItemDescriptor;
import net.draberia.viabedrock.protocol.model.recipe.ShapelessRecipe;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.CraftingDataStorage;
import net.draberia.viabedrock.protocol.storage.CraftingDataTracker;
import net.draberia.viabedrock.protocol.storage.InventoryRequestStorage;
import net.draberia.viabedrock.protocol.storage.InventoryRequestTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;

public class FurnaceContainer extends Container {

    public FurnaceContainer(final UserConnection user, final byte id, final TextComponent title, final BlockPosition position) {
        // Defaults to the FURNACE type with "furnace" as the only valid block tag.
        this(user, id, ContainerType.FURNACE, title, position, "furnace");
    }

    public FurnaceContainer(final UserConnection user, final byte id, final ContainerType type, final TextComponent title, final BlockPosition position, final String... validBlockTags) {
        // The size of 3 covers the ingredient, fuel and result slots named in
        // getFullContainerName.
        super(user, id, type, title, position, 3, validBlockTags);
    }

    public boolean acceptsRecipe(final CraftingDataStorage recipe) {
        // A null recipe or a non-shapeless one is rejected, and the recipe needs exactly one
        // ingredient and at least one result.
        if (!(recipe != null && recipe.recipe() instanceof ShapelessRecipe shapeless)) return false;
        if (shapeless.getIngredients().size() != 1) return false;
        if (shapeless.getResults().isEmpty()) return false;
        // Any type other than the three cooking types throws here instead of returning false, so a
        // FurnaceContainer built with another type fails on every recipe check.
        final String tag = switch (this.type()) {
            case FURNACE -> "furnace";
            case BLAST_FURNACE -> "blast_furnace";
            case SMOKER -> "smoker";
            default -> throw new IllegalStateException("Not a cooking container");
        };
        return tag.equals(shapeless.getRecipeTag());
    }

    public boolean handleRecipePlacement(final CraftingDataStorage recipe, final boolean placeAllItemsPossible) {
        final InventoryTracker inventoryTracker = this.user.get(InventoryTracker.class);
        final InventoryRequestTracker requestTracker = this.user.get(InventoryRequestTracker.class);
        // Placement needs this container to be the open one, no close in progress, the tracker's
        // permission to start a placement and an empty cursor.
        if (inventoryTracker.getCurrentContainer() != this || inventoryTracker.getPendingCloseContainer() != null
                || !requestTracker.canStartRecipePlacement() || !inventoryTracker.getHudContainer().getItem(0).isEmpty()) {
            return false;
        }
        final List<BedrockItem> inputs = this.recipeInputs(recipe);
        // Availability is computed without the all-items flag and without the cursor, and any
        // result of 2 or more stops the placement.
        if (inputs == null || this.recipeAvailability(inputs, false, false) >= 2) return false;
        final InventoryContainer playerInventory = inventoryTracker.getInventoryContainer();
        final ItemRewriter itemRewriter = this.user.get(ItemRewriter.class);
        // A stack counts for the plan when it matches any of the expanded inputs.
        final FurnaceRecipePlacement.Plan plan = FurnaceRecipePlacement.plan(recipe, this, playerInventory,
                placeAllItemsPossible, itemRewriter::maxStackSize, itemRewriter::recipeKey,
                stack -> inputs.stream().anyMatch(input -> itemRewriter.matchesRecipeStack(input, stack)));
        if (plan == null) return false;
        // A plan with no transfers is reported as handled even though nothing is sent.
        if (!plan.hasTransfers()) return true;
        final int requestId = requestTracker.nextRequestId();
        final ItemStackRequestInfo request = new ItemStackRequestInfo(requestId, plan.actions(requestId),
                List.of(), TextProcessingEventOrigin.unknown);
        // The request is recorded with revision 0 and with copies of the cursor, this container
        // and the inventory taken before plan.apply, so the stored snapshots hold the
        // pre-placement state.
        requestTracker.addRequest(new InventoryRequestStorage(request, 0,
                inventoryTracker.getHudContainer().copy(), List.of(this.copy(), playerInventory.copy())));
        plan.apply(this, playerInventory);
        // The Java client is shown the predicted contents of both containers before the Bedrock
        // request goes out.
        PacketFactory.sendJavaContainerSetContent(this.user, this);
        PacketFactory.sendJavaContainerSetContent(this.user, playerInventory);
        PacketFactory.sendBedrockInventoryRequest(this.user, new ItemStackRequestInfo[]{request});
        return true;
    }

    public CookingRecipeCatalog recipeCatalog() {
        // A new catalog is built on every call; the four-argument overload lets a caller reuse one
        // catalog across many recipes.
        return new CookingRecipeCatalog(this.user, this);
    }

    public int recipeAvailability(final CraftingDataStorage recipe, final boolean placeAllItemsPossible,
                                  final boolean checkCursor) {
        return this.recipeAvailability(this.recipeCatalog(), recipe, placeAllItemsPossible, checkCursor);
    }

    public int recipeAvailability(final CookingRecipeCatalog catalog, final CraftingDataStorage recipe,
                                  final boolean placeAllItemsPossible, final boolean checkCursor) {
        // Inputs are used only when the recipe fits this container and the catalog is current for
        // the crafting data; otherwise the result falls back to 3 with the all-items flag or 2
        // without it.
        final List<BedrockItem> inputs = this.acceptsRecipe(recipe) && catalog.current(
                this.user.get(CraftingDataTracker.class)) ? catalog.inputs(recipe) : null;
        return inputs != null ? this.recipeAvailability(inputs, placeAllItemsPossible, checkCursor)
                : (placeAllItemsPossible ? 3 : 2);
    }

    private List<BedrockItem> recipeInputs(final CraftingDataStorage recipe) {
        if (!this.acceptsRecipe(recipe)) return null;
        final ShapelessRecipe shapeless = (ShapelessRecipe) recipe.recipe();
        final ItemRewriter itemRewriter = this.user.get(ItemRewriter.class);
        // Only the first result is checked; an empty result, an unknown definition or air makes
        // the recipe unusable.
        final BedrockItem resultItem = shapeless.getResults().getFirst();
        final ItemEntry result = itemRewriter.getItemRegistry().definition(resultItem.identifier());
        if (resultItem.isEmpty() || result == null || "minecraft:air".equals(result.identifier())) return null;
        // acceptsRecipe has already ensured exactly one ingredient, so expanding the first one
        // covers the recipe.
        return CookingRecipeInputs.expand(this.user, shapeless.getIngredients().getFirst());
    }

    private int recipeAvailability(final List<BedrockItem> inputs, final boolean allItems, final boolean heldItem) {
        final ItemRewriter itemRewriter = this.user.get(ItemRewriter.class);
        final InventoryTracker inventoryTracker = this.user.get(InventoryTracker.class);
        final BedrockItem[] items = inventoryTracker.getInventoryContainer().getItems();
        // Sources are grouped in order as the ingredient slot, the fuel slot, the hotbar slots
        // 0..8, the main slots 9..35 and the cursor, or an empty group when the cursor is
        // excluded; the result slot is never a source.
        final List<BedrockItem[]> sources = List.of(new BedrockItem[]{this.getItem(0)},
                new BedrockItem[]{this.getItem(1)}, Arrays.copyOfRange(items, 0, 9),
                Arrays.copyOfRange(items, 9, 36),
                heldItem ? new BedrockItem[]{inventoryTracker.getHudContainer().getItem(0)} : new BedrockItem[0]);
        return CookingRecipeAvailability.evaluate(true, allItems, inputs, input ->
                CookingRecipeSources.collect(sources, Function.identity(), itemRewriter::recipeKey,
                        stack -> itemRewriter.matchesRecipeStack(input, stack)));
    }

    @Override
    public FullContainerName getFullContainerName(final int slot) {
        // Slot 2 is the result slot; any slot outside 0..2 throws.
        return switch (slot) {
            case 0 -> new FullContainerName(ContainerEnumName.FurnaceIngredientContainer, null);
            case 1 -> new FullContainerName(ContainerEnumName.FurnaceFuelContainer, null);
            case 2 -> new FullContainerName(ContainerEnumName.FurnaceResultContainer, null);
            default -> throw new IllegalArgumentException("Invalid slot for Furnace Container: " + slot);
        };
    }

    @Override
    public short translateContainerData(final int dataType) {
        // Maps Bedrock furnace data ids to Java furnace data ids
        return switch (dataType) {
            // Bedrock 0 maps to Java 2, 1 to 0 and 2 to 1. Bedrock 3, the stored experience, has no
            // Java furnace data, so it maps to -1 like any other id.
            case 0 -> 2;
            case 1 -> 0;
            case 2 -> 1;
            case 3 -> -1;
            default -> -1;
        };
    }

}
