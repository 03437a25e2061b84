/*
 * Turns recipe item descriptors into matchers for native item stacks and tests stacks against them
 * through a Registry of item definitions, tags, aliases and block states. resolve picks a variant
 * per descriptor kind: tag descriptors are checked against the registry immediately, while name
 * descriptors become Deferred and go through resolveName only when first matched or tested for
 * emptiness. matchesSource and matchesStack reduce a stack to an ItemRecipeDescriptor through a
 * caller-supplied function and then dispatch on the variant. isEmpty reports whether a descriptor
 * stands only for air or for nothing.
 */
package net.draberia.viabedrock.api.model.container;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.NativeItemDefinitions;
import net.draberia.viabedrock.protocol.model.recipe.ItemDescriptor;
import net.draberia.viabedrock.protocol.model.recipe.ItemRecipeDescriptor;
import net.draberia.viabedrock.protocol.model.recipe.ItemRecipeKey;
import net.draberia.viabedrock.protocol.model.recipe.RecipeMolangExpression;

public sealed interface NativeRecipeDescriptor
    permits NativeRecipeDescriptor.Empty,
    NativeRecipeDescriptor.Ordinary,
    NativeRecipeDescriptor.ComplexAlias,
    NativeRecipeDescriptor.Deferred,
    NativeRecipeDescriptor.Molang,
    NativeRecipeDescriptor.Tag {

    /**
     * The registry is a Supplier, so it is fetched only for tag descriptors. A name with an empty
     * fullName resolves straight to Empty, and any other descriptor type throws
     * IllegalArgumentException.
     */
    static NativeRecipeDescriptor resolve(final ItemDescriptor descriptor, final Supplier<? extends Registry> registry) {
        return switch (Objects.requireNonNull(descriptor)) {
            case ItemDescriptor.InvalidDescriptor ignored -> Empty.INSTANCE;
            case ItemDescriptor.ItemNameDescriptor name -> name.fullName().isEmpty()
                ? Empty.INSTANCE
                : new Deferred(name.fullName(), name.auxValue());
            case ItemDescriptor.ItemTagDescriptor tagged -> resolveTag(tagged.itemTag(), registry.get());
            case ItemDescriptor.MolangDescriptor molang -> resolveMolang(molang.tagExpression());
            default -> throw new IllegalArgumentException(
                "Unsupported native recipe descriptor: " + descriptor.getType());
        };
    }

    static NativeRecipeDescriptor resolveTag(final String tag, final Registry registry) {
        // A tag resolves to Empty when its name is empty or the registry lists no members for it.
        return tag.isEmpty() || registry.tagMembers(tag).isEmpty() ? Empty.INSTANCE : new Tag(tag);
    }

    static NativeRecipeDescriptor resolveName(
        final String identifier,
        final int requestedAuxiliary,
        final Registry registry
    ) {
        if (identifier.isEmpty()) {
            return Empty.INSTANCE;
        }
        // The requested auxiliary is narrowed to 16 bits, so 65535 arrives as -1 and 32768 as
        // -32768.
        final short auxiliary = (short) requestedAuxiliary;
        // When the auxiliary is 32767 (Short.MAX_VALUE) and the identifier has a complex alias,
        // the alias wins over a direct item lookup.
        if (auxiliary == 32767 && registry.hasComplexAlias(identifier)) {
            return new ComplexAlias(identifier, registry.aliasRepresentative(identifier));
        }
        final Lookup lookup = registry.lookupItem(identifier, auxiliary);
        // A lookup whose item is null is treated like no lookup and falls through to the fallback
        // block item.
        if (lookup != null && lookup.item != null) {
            final short resolvedAuxiliary = (short) lookup.auxiliary;
            // For an item with a block, a concrete auxiliary that maps to no block state yields
            // Empty; an auxiliary of 32767 skips this check.
            if (resolvedAuxiliary != 32767
                && registry.hasAssociatedBlock(lookup.item)
                && registry.blockState(lookup.item, resolvedAuxiliary) == null) {
                return Empty.INSTANCE;
            }
            // A negative resolved auxiliary is clamped to 0 because Ordinary rejects negatives, so
            // -1 becomes 0; the block-state check above used the unclamped value.
            return new Ordinary(lookup.item, (short) Math.max(0, resolvedAuxiliary));
        }
        final NativeItemDefinitions.Definition<?> fallback = registry.fallbackBlockItem(identifier);
        // Fallback items always carry auxiliary 32767.
        return fallback == null ? Empty.INSTANCE : new Ordinary(fallback, (short) 32767);
    }

    static NativeRecipeDescriptor resolveMolang(final String expression) {
        // An expression that does not compile becomes Empty rather than an error.
        return RecipeMolangExpression.compile(expression)
            .<NativeRecipeDescriptor>map(Molang::new)
            .orElse(Empty.INSTANCE);
    }

    /**
     * For Deferred, calling this triggers resolution against the given registry.
     */
    boolean isEmpty(Registry registry);

    default boolean matchesSource(
        final BedrockItem item,
        final Registry registry,
        final Function<BedrockItem, ItemRecipeDescriptor> descriptorResolver
    ) {
        // Stacks that RecipeIngredientMatcher.eligible rejects never match, even against Empty.
        if (!RecipeIngredientMatcher.eligible(item)) {
            return false;
        }
        return matchesStack(item, registry, descriptorResolver);
    }

    default boolean matchesStack(
        final BedrockItem item,
        final Registry registry,
        final Function<BedrockItem, ItemRecipeDescriptor> descriptorResolver
    ) {
        final ItemRecipeDescriptor candidate = descriptorResolver.apply(item);
        // A non-null item tag counts as user data, which only Empty looks at.
        return matchesCandidate(candidate, item.tag() != null, registry);
    }

    private boolean matchesCandidate(
        final ItemRecipeDescriptor candidate,
        final boolean candidateHasUserData,
        final Registry registry
    ) {
        return switch (this) {
            // Empty matches only a stack that the resolver maps to no descriptor and that carries
            // no tag.
            case Empty ignored -> candidate == null && !candidateHasUserData;
            // Deferred resolves once and then matches exactly as the resolved descriptor would.
            case Deferred descriptor -> descriptor.value(registry).matchesCandidate(candidate, candidateHasUserData, registry);
            // ItemRecipeKey.matches receives a lookup from auxiliary to block state that returns
            // null for items without a block.
            case Ordinary descriptor -> candidate != null
                && candidate.key().matches(descriptor.key(), aux ->
                registry.hasAssociatedBlock(descriptor.item) ? registry.blockState(descriptor.item, (short) aux) : null);
            // Tag and Molang both read the candidate definition's tag list: Tag needs its name in
            // that list, and Molang evaluates its expression over it.
            case Tag descriptor -> candidate != null && registry.tags(candidate.definition()).contains(descriptor.name);
            case Molang descriptor -> candidate != null && descriptor.expression.matches(registry.tags(candidate.definition()));
            case ComplexAlias descriptor -> {
                if (candidate == null) {
                    yield false;
                }
                boolean matches = false;
                for (final String member : registry.aliasMembers(descriptor.name)) {
                    final NativeItemDefinitions.Definition<?> item = registry.aliasMember(member);
                    // Ids are compared on their low 16 bits only, as in Ordinary.key, so ids 65537
                    // and 1 are equal here; null alias members are skipped.
                    if (item != null && (item.id() & 0xFFFF) == (candidate.definition().id() & 0xFFFF)) {
                        matches = true;
                        break;
                    }
                }
                yield matches;
            }
        };
    }

    /**
     * lookupItem may return null or a Lookup with a null item, and fallbackBlockItem, aliasMember
     * and blockState may return null; the code here checks each of these.
     */
    interface Registry {
        boolean hasComplexAlias(String identifier);
        List<String> tags(NativeItemDefinitions.Definition<?> item);
        Set<NativeItemDefinitions.Definition<?>> tagMembers(String tag);
        Lookup lookupItem(String identifier, short auxiliary);
        NativeItemDefinitions.Definition<?> fallbackBlockItem(String identifier);
        boolean hasAssociatedBlock(NativeItemDefinitions.Definition<?> item);
        Object blockState(NativeItemDefinitions.Definition<?> item, short auxiliary);
        NativeItemDefinitions.Definition<?> aliasRepresentative(String alias);
        List<String> aliasMembers(String alias);
        NativeItemDefinitions.Definition<?> aliasMember(String identifier);
    }

    /**
     * The auxiliary is narrowed to short by resolveName before use.
     */
    record Lookup(NativeItemDefinitions.Definition<?> item, int auxiliary) {
    }

    /**
     * Single shared instance for descriptors that stand for no item.
     */
    enum Empty implements NativeRecipeDescriptor {
        INSTANCE;

        @Override
        public boolean isEmpty(final Registry registry) {
            return true;
        }
    }

    record Ordinary(NativeItemDefinitions.Definition<?> item, short auxiliary)
        implements NativeRecipeDescriptor {
        public Ordinary {
            Objects.requireNonNull(item);
            // resolveName clamps negative auxiliaries before constructing, so it never trips this
            // check.
            if (auxiliary < 0) {
                throw new IllegalArgumentException("Resolved descriptor auxiliary must be nonnegative");
            }
        }

        public ItemRecipeKey key() {
            // Only the low 16 bits of the id go into the key, so id -1 becomes 65535.
            return new ItemRecipeKey(item.id() & 0xFFFF, auxiliary);
        }

        @Override
        public boolean isEmpty(final Registry registry) {
            return item.identifier().equals("minecraft:air");
        }
    }

    record Tag(String name) implements NativeRecipeDescriptor {
        public Tag {
            Objects.requireNonNull(name);
        }

        @Override
        public boolean isEmpty(final Registry registry) {
            // A tag with no members, or with only air members, is empty.
            for (final NativeItemDefinitions.Definition<?> item : registry.tagMembers(name)) {
                if (!item.identifier().equals("minecraft:air")) {
                    return false;
                }
            }
            return true;
        }
    }

    record Molang(RecipeMolangExpression expression) implements NativeRecipeDescriptor {
        public Molang {
            Objects.requireNonNull(expression);
        }

        @Override
        public boolean isEmpty(final Registry registry) {
            // Only an expression that compiled becomes Molang, so it is a real ingredient.
            return false;
        }
    }

    record ComplexAlias(String name, NativeItemDefinitions.Definition<?> representative)
        implements NativeRecipeDescriptor {
        public ComplexAlias {
            // Only name is checked for null; representative is stored as given.
            Objects.requireNonNull(name);
        }

        @Override
        public boolean isEmpty(final Registry registry) {
            // Null and air members are ignored, so an alias with no other members is empty.
            for (final String identifier : registry.aliasMembers(name)) {
                final NativeItemDefinitions.Definition<?> item = registry.aliasMember(identifier);
                if (item != null && !item.identifier().equals("minecraft:air")) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Holds the name and auxiliary from a name descriptor and caches the resolveName result in
     * resolved.
     */
    final class Deferred implements NativeRecipeDescriptor {
        private final String name;
        private final short auxiliary;
        private NativeRecipeDescriptor resolved;

        public Deferred(final String name, final int auxiliary) {
            this.name = Objects.requireNonNull(name);
            // The value is narrowed to short here and again in resolveName, which leaves it
            // unchanged the second time.
            this.auxiliary = (short) auxiliary;
        }

        private NativeRecipeDescriptor value(final Registry registry) {
            // The first registry passed decides the cached result; later calls with another
            // registry reuse it.
            if (resolved == null) {
                resolved = resolveName(name, auxiliary, registry);
            }
            return resolved;
        }

        @Override
        public boolean isEmpty(final Registry registry) {
            return value(registry).isEmpty(registry);
        }
    }
}
