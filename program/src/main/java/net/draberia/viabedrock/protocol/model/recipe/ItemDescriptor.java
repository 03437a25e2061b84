/*
 * Defines the ways a recipe ingredient slot can match a Bedrock item: by item name plus aux value,
 * by item tag, by a Molang tag expression, or by an invalid descriptor that accepts only empty
 * items. Name lookups go through the connection's ItemRewriter name-to-identifier map, used
 * forward for names and through inverse() for identifiers. Tag lookups use the item-tag table in
 * BedrockProtocol.MAPPINGS. Every descriptor reports an amount of 1 unless built with another one,
 * and withAmount returns a new record rather than changing the old one.
 */
package net.draberia.viabedrock.protocol.model.recipe;

import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.Set;

import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;

public interface ItemDescriptor {

    ItemDescriptorType getType();

    boolean matchesItem(UserConnection user, BedrockItem item);

    default int amount() {
        return 1;
    }

    ItemDescriptor withAmount(int amount);

    record InvalidDescriptor() implements ItemDescriptor {

        @Override
        public ItemDescriptorType getType() {
            return ItemDescriptorType.INVALID;
        }

        /**
         * Because this returns isEmpty, a slot described as invalid is satisfied only when it
         * holds nothing.
         */
        @Override
        public boolean matchesItem(final UserConnection user, final BedrockItem item) {
            return item.isEmpty();
        }

        @Override
        public ItemDescriptor withAmount(final int amount) {
            // Returns itself unchanged, so the amount stays at the default of 1 whatever is
            // passed.
            return this;
        }
    }

    record ItemNameDescriptor(String fullName, int auxValue, int amount) implements ItemDescriptor {

        public ItemNameDescriptor(final String fullName, final int auxValue) {
            this(fullName, auxValue, 1);
        }

        @Override
        public ItemDescriptorType getType() {
            return ItemDescriptorType.ITEM_NAME;
        }

        @Override
        public boolean matchesItem(final UserConnection user, final BedrockItem item) {
            // An empty item never matches a named ingredient, even if the name would resolve.
            if (item.isEmpty()) return false;
            // The name is turned into this connection's numeric identifier, and a name the
            // rewriter does not know gives null and so no match.
            final Integer id = user.get(ItemRewriter.class).getItems().get(this.fullName);
            // Both the identifier and the aux value must agree, so an aux value of 3 matches an
            // item with data 3 but not one with data 4.
            return id != null && id == item.identifier() && ItemDescriptor.matchesAuxValue(this.auxValue, item);
        }

        @Override
        public ItemDescriptor withAmount(final int amount) {
            return new ItemDescriptor.ItemNameDescriptor(this.fullName, this.auxValue, amount);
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
            if (item.isEmpty()) return false;
            final ItemRewriter itemRewriter = user.get(ItemRewriter.class);
            // The item's identifier is mapped back to its name, because the tag table is keyed by
            // name.
            final String itemName = itemRewriter.getItems().inverse().get(item.identifier());
            final Set<String> tags = BedrockProtocol.MAPPINGS.getBedrockItemTags().get(itemName);
            // Items with no tags, or an empty tag set, never match any tag.
            if (tags == null || tags.isEmpty()) return false;
            return tags.contains(this.itemTag);
        }

        @Override
        public ItemDescriptor withAmount(final int amount) {
            return new ItemDescriptor.ItemTagDescriptor(this.itemTag, amount);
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
            if (item.isEmpty()) return false;
            // The expression is parsed again on every call, and an expression that fails to parse
            // never matches.
            final MolangTagQuery query = MolangTagQuery.parse(this.tagExpression).orElse(null);
            if (query == null) return false;
            final ItemRewriter itemRewriter = user.get(ItemRewriter.class);
            final String itemName = itemRewriter.getItems().inverse().get(item.identifier());
            final Set<String> tags = BedrockProtocol.MAPPINGS.getBedrockItemTags().get(itemName);
            // As with tag descriptors, an item with no tag entry is rejected before the query is
            // evaluated.
            return tags != null && query.matches(tags);
        }

        @Override
        public ItemDescriptor withAmount(final int amount) {
            return new ItemDescriptor.MolangDescriptor(this.tagExpression, this.molangVersion, amount);
        }
    }

    // -1 and 32767 act as wildcards for any data value
    static boolean matchesAuxValue(final int auxValue, final BedrockItem item) {
        // With auxValue 32767 and item data 5 the result is true; with auxValue 2 and data 5 it is
        // false.
        return auxValue == -1 || auxValue == 32767 || auxValue == item.data();
    }

}
