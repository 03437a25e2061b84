/*
 * Holds what a native cooking screen draws: the latest cooking message, its parsed UI program and
 * view, the decoded recipe previews and the current progress. Full messages come in through the
 * constructor or update(message, recipes), and both end in replace. Progress payloads come in
 * through update(progress). Every accepted change raises revision, which the screen compares
 * before it redraws. resolve rebuilds the recipe book with each recipe's item preview values and
 * runs the program to produce a frame with three container slots.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.draberia.viabedrock.api.model.NativeCookingMessage;
import net.draberia.viabedrock.api.model.NativeCookingProgress;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;

final class NativeCookingPresentation implements NativeInventoryPresentation {

    private NativeCookingMessage message;
    private CookingUi program;
    private CookingUi.MenuView view;
    private Map<Integer, ItemStack> recipes;
    private CookingUi.Progress progress;
    /**
     * Starts at -1 so the first progress update with a data revision of 0 or more is accepted;
     * replace resets it.
     */
    private long dataRevision = -1L;
    private long revision;

    NativeCookingPresentation(final NativeCookingMessage message, final Map<Integer, ItemStack> recipes) {
        replace(message, recipes);
    }

    boolean update(final NativeCookingMessage message, final Map<Integer, ItemStack> recipes) {
        // A full update must keep the menu, the opening sequence and the family, and it must carry
        // a strictly newer update sequence. For example, if the held message has update sequence
        // 4, a message with 4 is rejected and one with 5 is accepted.
        if (message.menuId() != this.message.menuId()
                || message.sequence() != this.message.sequence()
                || message.updateSequence() <= this.message.updateSequence()
                || message.view().family() != view.family()) {
            return false;
        }
        replace(message, recipes);
        return true;
    }

    private void replace(final NativeCookingMessage message, final Map<Integer, ItemStack> recipes) {
        // Preview ids must equal the message's recipe ids, and none may be empty. This check and
        // the program parse both throw before any field is assigned, so a failure leaves the
        // previous state intact.
        if (!recipes.keySet().equals(message.recipeItems().keySet())
                || recipes.values().stream().anyMatch(ItemStack::isEmpty)) {
            throw new IllegalArgumentException("Cooking previews differ from the authoritative catalog");
        }
        final CookingUi program = CookingUi.fromProgram(JsonParser.parseString(message.program()).getAsJsonObject());
        final CookingUi.MenuView view = message.view();
        final Map<Integer, ItemStack> copies = new HashMap<>();
        // Stacks are copied, so later changes to the caller's stacks do not reach the frame.
        recipes.forEach((id, item) -> copies.put(id, item.copy()));
        this.message = message;
        this.program = program;
        this.view = view;
        this.recipes = Map.copyOf(copies);
        // Progress goes back to the value carried in the new view, discarding newer progress that
        // arrived for the older message.
        progress = view.progress();
        dataRevision = -1L;
        revision++;
    }

    boolean update(final NativeCookingProgress update) {
        // Progress must belong to exactly the current update sequence, and its data revision must
        // rise strictly. For example, after replace a data revision of 0 is accepted, and a second
        // 0 is rejected.
        if (update.menuId() != message.menuId()
                || update.sequence() != message.sequence()
                || update.updateSequence() != message.updateSequence()
                || update.dataRevision() <= dataRevision) {
            return false;
        }
        progress = update.progress();
        dataRevision = update.dataRevision();
        revision++;
        return true;
    }

    NativeCookingMessage message() {
        return message;
    }

    @Override
    public long revision() {
        return revision;
    }

    @Override
    public Frame resolve(
            final int menuId,
            final String title,
            final List<ContainerUi.Slot> slots,
            final Map<String, JsonElement> cursor,
            final Boolean showTags
    ) {
        if (menuId != message.menuId()) throw new IllegalArgumentException("Cooking view belongs to another menu");
        final CookingUi.Book source = view.book();
        final List<CookingUi.Recipe> catalog = source.catalog().stream()
                .map(recipe -> {
                    // Item preview values are put in first, so the recipe's own presentation
                    // entries override them on equal keys.
                    final Map<String, JsonElement> values = new HashMap<>(NativeInventoryItemPresentation.values(
                            recipes.get(recipe.id()), false, showTags
                    ));
                    values.putAll(recipe.presentation());
                    return new CookingUi.Recipe(
                            recipe.id(), recipe.uniqueId(), recipe.priority(), recipe.unlocked(),
                            recipe.outputName(), recipe.evaluation(), values
                    );
                })
                .toList();
        final CookingUi.Book book = new CookingUi.Book(
                source.layout(), source.forcedRecipeBookLayout(), source.tab(), source.filtering(),
                source.foodCount(), source.itemCount(), source.blockCount(), source.tabLabel(),
                source.searchText(), source.selection(), catalog, source.visibleRecipes()
        );
        final JsonObject scene = program.resolve(new CookingUi.MenuView(
                menuId, view.family(), view.title(), slots, cursor, progress, book
        ));
        CookingUi.actionScope(scene, book);
        // Cooking menus have three container slots; the previews travel with the frame.
        return new Frame(scene, 3, recipes);
    }
}
