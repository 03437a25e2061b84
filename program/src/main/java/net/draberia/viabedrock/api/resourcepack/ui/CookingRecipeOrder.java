/*
 * Puts cooking recipe entries into a fixed order. registryOrder sorts entries by the UTF-8 bytes
 * of each identity and rejects duplicate identities. bookOrder builds on that order, drops locked
 * entries and repeated outputs, then orders what is left by priority.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.draberia.viabedrock.api.util.NativeSort;

public final class CookingRecipeOrder {
    private CookingRecipeOrder() {
    }

    public static <T> List<T> registryOrder(final List<T> entries, final Function<T, String> identity) {
        final List<RegistryEntry<T>> result = new ArrayList<>(entries.size());
        for (final T entry : entries) {
            result.add(new RegistryEntry<>(entry, identity.apply(entry).getBytes(StandardCharsets.UTF_8)));
        }
        // Unsigned comparison of UTF-8 bytes follows code point order, which can differ from
        // String.compareTo for characters outside the Basic Multilingual Plane.
        result.sort((left, right) -> Arrays.compareUnsigned(left.key, right.key));

        // After sorting, equal keys sit next to each other, so checking neighbours finds any
        // duplicate identity.
        for (int i = 1; i < result.size(); i++) {
            if (Arrays.equals(result.get(i - 1).key, result.get(i).key)) {
                throw new IllegalArgumentException("Ambiguous native cooking registry identity");
            }
        }
        return result.stream().map(RegistryEntry::entry).toList();
    }

    public static <T> List<T> bookOrder(final List<T> entries, final Function<T, String> identity, final Predicate<T> unlocked, final Function<T, String> outputName, final ToIntFunction<T> priority) {
        final Set<String> outputs = new HashSet<>();
        // Because unlocked is tested first, a locked entry never claims an output name; among
        // unlocked entries with the same output, only the first in registry order survives.
        return sorted(registryOrder(entries, identity).stream().filter(entry -> unlocked.test(entry) && outputs.add(outputName.apply(entry))).toList(), priority);
    }

    public static <T> List<T> sorted(final List<T> entries, final ToIntFunction<T> priority) {
        return NativeSort.sorted(entries, Comparator.comparingInt(priority));
    }

    public static <T> List<T> visibleOrder(final List<T> entries, final ToIntFunction<T> evaluation, final boolean filtering) {
        return RecipeCollection.visibleOrder(entries, evaluation, filtering);
    }

    private record RegistryEntry<T>(T entry, byte[] key) {
    }
}
