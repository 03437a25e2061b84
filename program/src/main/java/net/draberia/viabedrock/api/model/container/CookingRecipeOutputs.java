/*
 * Decides whether two Bedrock stacks count as the same cooking output and provides NBT comparison
 * helpers for that check. The caller supplies a function that resolves block runtime ids and
 * another that normalises can-place and can-break lists. All members are static and the class
 * cannot be instantiated.
 */
package net.draberia.viabedrock.api.model.container;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.DoubleTag;
import com.viaversion.nbt.tag.FloatTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.Tag;

import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import net.draberia.viabedrock.protocol.model.BedrockItem;

public final class CookingRecipeOutputs {

    public static boolean matches(final BedrockItem query, final BedrockItem candidate, final Function<Integer, ?> blocks,
                                  final Function<String[], Set<String>> restrictions) {
        // Data must match unless either side is Short.MAX_VALUE, which acts as a wildcard: query
        // data 32767 matches candidate data 3, but 2 against 3 fails. Stack amount is never
        // compared.
        if (query == null || candidate == null || query.isEmpty() || candidate.isEmpty() || query.identifier() != candidate.identifier()
                || query.data() != candidate.data() && query.data() != Short.MAX_VALUE && candidate.data() != Short.MAX_VALUE) {
            return false;
        }
        // Block state is only checked when the query has one, so a candidate with a state still
        // passes against a query without one. Resolved states are compared by reference, and a
        // null resolution for the query rejects.
        if (query.hasBlockState()) {
            final Object queryState = blocks.apply(query.blockRuntimeId());
            if (!candidate.hasBlockState() || queryState == null || queryState != blocks.apply(candidate.blockRuntimeId())) return false;
        }
        // Can-place and can-break lists compare as the sets returned by the restrictions function,
        // not as raw arrays.
        return userDataEqual(query.tag(), candidate.tag())
                && query.blockingTicks() == candidate.blockingTicks()
                && restrictions.apply(query.canPlace()).equals(restrictions.apply(candidate.canPlace()))
                && restrictions.apply(query.canBreak()).equals(restrictions.apply(candidate.canBreak()));
    }

    /** An omitted tag and an empty tag compare equal. */
    static boolean userDataEqual(final CompoundTag first, final CompoundTag second) {
        // A null tag equals an empty compound, and two null tags are equal.
        if (first == null) return second == null || second.isEmpty();
        return second == null ? first.isEmpty() : tagsEqual(first, second);
    }

    /** Float and double tags compare by numeric value; lists and compounds compare recursively. */
    static boolean tagsEqual(final Tag first, final Tag second) {
        // Tags of different classes never match, so an int tag 1 and a long tag 1 differ.
        if (first == null || second == null || first.getClass() != second.getClass()) return false;
        return switch (first) {
            // Primitive == comparison makes a NaN tag unequal to itself and treats 0.0 and -0.0 as
            // equal.
            case FloatTag value -> value.asFloat() == ((FloatTag) second).asFloat();
            case DoubleTag value -> value.asDouble() == ((DoubleTag) second).asDouble();
            case ListTag<?> values -> {
                final var other = (ListTag<?>) second;
                // Lists need the same element type and size, then compare element by element in
                // order.
                boolean equal = Objects.equals(values.getElementType(), other.getElementType()) && values.size() == other.size();
                for (int index = 0; equal && index < values.size(); index++) {
                    equal = tagsEqual(values.get(index), other.get(index));
                }
                yield equal;
            }
            case CompoundTag values -> {
                final CompoundTag other = (CompoundTag) second;
                // Key sets must be equal before any values are compared recursively.
                boolean equal = values.keySet().equals(other.keySet());
                for (final String key : values.keySet()) {
                    if (!equal || !tagsEqual(values.get(key), other.get(key))) {
                        equal = false;
                        break;
                    }
                }
                yield equal;
            }
            // Other tag types fall back to their own equals.
            default -> first.equals(second);
        };
    }

    private CookingRecipeOutputs() {
    }
}
