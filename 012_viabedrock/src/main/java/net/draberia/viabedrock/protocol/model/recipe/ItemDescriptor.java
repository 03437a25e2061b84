/*
 * Describes a recipe ingredient in one of four ways: by item name with an aux value, by item tag,
 * by a tag expression with a version, or as invalid. Each way carries an amount that defaults to
 * 1. The three resolvable descriptors do no matching themselves and hand the check to the
 * ItemRewriter stored on the connection. withAmount returns a new record because records are
 * immutable.
 */
package net.draberia.viabedrock.protocol.model.recipe;

import com.viaversion.viaversion.api.connection.UserConnection;

import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;

public interface ItemDescriptor {

    ItemDescriptorType getType();

    boolean matchesItem(final UserConnection user, final BedrockItem item);

    /**
     * Each record that declares an amount component overrides this default through its generated
     * accessor, so only InvalidDescriptor keeps 1.
     */
    default int amount() {
        return 1;
    }

    ItemDescriptor withAmount(int amount);

    record ItemNameDescriptor(String fullName, int auxValue, int amount) implements ItemDescriptor {

        /**
         * Leaving out the amount gives 1, which is the same value as the interface default.
         */
        public ItemNameDescriptor(final String fullName, final int auxValue) {
            this(fullName, auxValue, 1);
        }

        @Override
        public ItemDescriptorType getType() {
            return ItemDescriptorType.ITEM_NAME;
        }

        @Override
        public boolean matchesItem(final UserConnection user, final BedrockItem item) {
            // The connection must already hold an ItemRewriter, because the fetched rewriter is
            // called without any check.
            return user.get(ItemRewriter.class).matchesRecipeItem(this.fullName, this.auxValue, item);
        }

        @Override
        public ItemDescriptor withAmount(final int amount) {
            return new ItemNameDescriptor(this.fullName, this.auxValue, amount);
        }
    }

    record ItemTagDescriptor(String itemTag, int amount) implements ItemDescriptor {

        public ItemTagDescriptor(final String itemTag) {
            this(itemTag, 1);
        }

        @Override
        public ItemDescriptorType getType() {
            return ItemDescriptorType.ITEM_TAG;
        }

        @Override
        public boolean matchesItem(final UserConnection user, final BedrockItem item) {
            return user.get(ItemRewriter.class).matchesRecipeTag(this.itemTag, item);
        }

        @Override
        public ItemDescriptor withAmount(final int amount) {
            return new ItemTagDescriptor(this.itemTag, amount);
        }
    }

    record MolangDescriptor(String tagExpression, int molangVersion, int amount) implements ItemDescriptor {

        public MolangDescriptor(final String tagExpression, final int molangVersion) {
            this(tagExpression, molangVersion, 1);
        }

        @Override
        public ItemDescriptorType getType() {
            return ItemDescriptorType.MOLANG;
        }

        @Override
        public boolean matchesItem(final UserConnection user, final BedrockItem item) {
            // molangVersion is carried through withAmount but is not passed on, so matching
            // depends only on the expression.
            return user.get(ItemRewriter.class).matchesRecipeMolang(this.tagExpression, item);
        }

        @Override
        public ItemDescriptor withAmount(final int amount) {
            return new MolangDescriptor(this.tagExpression, this.molangVersion, amount);
        }
    }

    record InvalidDescriptor() implements ItemDescriptor {

        @Override
        public ItemDescriptorType getType() {
            return ItemDescriptorType.INVALID;
        }

        @Override
        public boolean matchesItem(final UserConnection user, final BedrockItem item) {
            // An invalid ingredient is satisfied only by an empty slot.
            return item.isEmpty();
        }

        @Override
        public ItemDescriptor withAmount(final int amount) {
            // Returns the same instance, so amount() stays 1 whatever amount is requested.
            return this;
        }
    }

}
