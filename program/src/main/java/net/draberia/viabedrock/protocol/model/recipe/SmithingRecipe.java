/*
 * Holds a smithing recipe: template, base and addition ingredients as item descriptors, plus a
 * fixed result item. The shared id, recipe tag and priority go to the Recipe superclass. All
 * fields are final and set once in the constructor, and the getters return them as stored.
 */
package net.draberia.viabedrock.protocol.model.recipe;

import java.util.UUID;

import net.draberia.viabedrock.protocol.model.BedrockItem;

public class SmithingRecipe extends Recipe {

    private final ItemDescriptor template;
    private final ItemDescriptor baseIngredient;
    private final ItemDescriptor additionIngredient;
    private final BedrockItem result;

    public SmithingRecipe(final String uniqueId, final UUID recipeId, final String recipeTag, final int priority, final ItemDescriptor template, final ItemDescriptor baseIngredient, final ItemDescriptor additionIngredient, final BedrockItem result) {
        super(uniqueId, recipeId, recipeTag, priority);
        this.template = template;
        this.baseIngredient = baseIngredient;
        this.additionIngredient = additionIngredient;
        this.result = result;
    }

    @Override
    public String toString() {
        // The superclass string is appended last, so logged output also shows the shared recipe
        // fields.
        return "SmithingRecipe{" +
                "template=" + this.template +
                ", baseIngredient=" + this.baseIngredient +
                ", additionIngredient=" + this.additionIngredient +
                ", result=" + this.result +
                "} " + super.toString();
    }

    public ItemDescriptor getTemplate() {
        return this.template;
    }

    public ItemDescriptor getBaseIngredient() {
        return this.baseIngredient;
    }

    public ItemDescriptor getAdditionIngredient() {
        return this.additionIngredient;
    }

    public BedrockItem getResult() {
        return this.result;
    }

}
