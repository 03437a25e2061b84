/*
 * Represents a recipe ingredient descriptor as one of four variants: empty, an ordinary item with
 * an auxiliary value, a named complex alias covering several items, or a name that is resolved
 * lazily. Every lookup goes through a caller-supplied Registry. resolveName turns a name and
 * auxiliary value into a concrete variant, and a deferred descriptor calls it on first use.
 * matchesSource rejects ineligible items, converts the rest to an ItemRecipeKey and then compares
 * according to the variant.
 */
package net.draberia.viabedrock.api.model.container;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.ItemEntry;
import net.draberia.viabedrock.protocol.model.recipe.ItemRecipeKey;

public sealed interface NativeRecipeDescriptor permits NativeRecipeDescriptor.Empty, NativeRecipeDescriptor.Ordinary,
    NativeRecipeDescriptor.ComplexAlias, NativeRecipeDescriptor.Deferred {
    /**
     * auxiliary is the value the registry resolved, which can differ from the one requested.
     */
    record Lookup(ItemEntry item, int auxiliary) {
    }

    interface Registry {
        boolean hasComplexAlias(String name);

        Lookup lookupItem(String name, short auxiliary);

        ItemEntry fallbackBlockItem(String name);

        boolean hasAssociatedBlock(ItemEntry item);

        Object blockState(ItemEntry item, short auxiliary);

        ItemEntry aliasRepresentative(String name);

        List<String> aliasMembers(String name);

        ItemEntry aliasMember(String name);
    }

    /**
     * The auxiliary value is cut to a short, and Short.MAX_VALUE serves as the wildcard. A
     * wildcard request for a name the registry knows as a complex alias produces a ComplexAlias
     * before any item lookup is tried.
     */
    static NativeRecipeDescriptor resolveName(final String name, final int auxiliary, final Registry registry) {
        if (name.isEmpty()) return Empty.INSTANCE;
        final short requested = (short) auxiliary;
        if (requested == Short.MAX_VALUE && registry.hasComplexAlias(name))
            return new ComplexAlias(name, registry.aliasRepresentative(name));

        final Lookup lookup = registry.lookupItem(name, requested);
        // An unresolved name falls back to a block item with a wildcard auxiliary, or to Empty if
        // no block item exists.
        if (lookup == null || lookup.item == null) {
            final ItemEntry fallback = registry.fallbackBlockItem(name);
            return fallback == null ? Empty.INSTANCE : new Ordinary(fallback, Short.MAX_VALUE);
        }

        final short resolved = (short) lookup.auxiliary;
        // A specific auxiliary on an item with an associated block must map to a block state, or
        // the descriptor is treated as empty.
        if (resolved != Short.MAX_VALUE && registry.hasAssociatedBlock(lookup.item) && registry.blockState(lookup.item, resolved) == null) {
            return Empty.INSTANCE;
        }
        // A negative resolved auxiliary is clamped to 0, because the Ordinary constructor rejects
        // negative values.
        return new Ordinary(lookup.item, (short) Math.max(0, resolved));
    }

    boolean isEmpty(Registry registry);

    /**
     * Enchanted or locked items never match. The userdata flag passed on is simply whether the
     * source carries a tag.
     */
    default boolean matchesSource(final BedrockItem source, final Registry registry, final Function<BedrockItem, ItemRecipeKey> descriptor) {
        if (!RecipeIngredientMatcher.eligible(source)) return false;

        final ItemRecipeKey candidate = descriptor.apply(source);
        return matchesCandidate(candidate, source.tag() != null, registry);
    }

    private boolean matchesCandidate(final ItemRecipeKey candidate, final boolean userdata, final Registry registry) {
        return switch (this) {
            // Empty matches only a source that yields no key and carries no tag.
            case Empty ignored -> candidate == null && !userdata;
            case Deferred deferred -> deferred.value(registry).matchesCandidate(candidate, userdata, registry);
            // The block-state lookup returns null for items without an associated block, so their
            // auxiliary values have no block state to compare.
            case Ordinary ordinary -> candidate != null && candidate.matches(ordinary.key(), auxiliary -> registry.hasAssociatedBlock(ordinary.item)
                ? registry.blockState(ordinary.item, (short) auxiliary) : null);
            // An alias matches when any member's id, cut to its low 16 bits, equals the candidate
            // identifier. The auxiliary value is not compared.
            case ComplexAlias alias -> {
                if (candidate == null) yield false;
                boolean matched = false;
                for (String member : registry.aliasMembers(alias.name)) {
                    final ItemEntry item = registry.aliasMember(member);
                    if (item != null && (item.id() & 0xFFFF) == candidate.identifier()) {
                        matched = true;
                        break;
                    }
                }
                yield matched;
            }
        };
    }

    enum Empty implements NativeRecipeDescriptor {
        INSTANCE;

        public boolean isEmpty(final Registry registry) {
            return true;
        }
    }

    record Ordinary(ItemEntry item, short auxiliary) implements NativeRecipeDescriptor {
        public Ordinary {
            item = Objects.requireNonNull(item);
            if (auxiliary < 0) throw new IllegalArgumentException("Resolved descriptor auxiliary must be nonnegative");
        }

        public ItemRecipeKey key() {
            // The key uses the low 16 bits of the item id, the same cut applied to alias members.
            return new ItemRecipeKey(item.id() & 0xFFFF, auxiliary);
        }

        public boolean isEmpty(final Registry registry) {
            return item.identifier().equals("minecraft:air");
        }
    }

    record ComplexAlias(String name, ItemEntry representative) implements NativeRecipeDescriptor {
        public ComplexAlias {
            name = Objects.requireNonNull(name);
        }

        /**
         * Returns true when every member is missing or air, which includes an alias with no
         * members.
         */
        public boolean isEmpty(final Registry registry) {
            for (String member : registry.aliasMembers(name)) {
                final ItemEntry item = registry.aliasMember(member);
                if (item != null && !item.identifier().equals("minecraft:air")) return false;
            }
            return true;
        }
    }

    /**
     * The first call resolves the descriptor and caches it without synchronisation. resolveName
     * never returns null, so later calls reuse the first result even if they pass a different
     * registry.
     */
    final class Deferred implements NativeRecipeDescriptor {
        private final String name;
        private final short auxiliary;
        private NativeRecipeDescriptor resolved;

        public Deferred(final String name, final int auxiliary) {
            this.name = Objects.requireNonNull(name);
            this.auxiliary = (short) auxiliary;
        }

        private NativeRecipeDescriptor value(final Registry registry) {
            if (this.resolved == null) this.resolved = resolveName(this.name, this.auxiliary, registry);
            return this.resolved;
        }

        public boolean isEmpty(final Registry registry) {
            return value(registry).isEmpty(registry);
        }
    }
}
