/*
 * Decides whether two Bedrock items count as the same stack. It compares identifier, data (with
 * Short.MAX_VALUE as a wildcard on either side), block state through a lookup, user data, blocking
 * ticks, and the can-place and can-break lists after the restrictions function maps each to a set.
 */
package net.draberia.viabedrock.api.model.container;

import java.util.Set;
import java.util.function.Function;

import net.draberia.viabedrock.api.model.NativeItemStacking;
import net.draberia.viabedrock.protocol.model.BedrockItem;

public final class NativeItemStackMatcher {
    /**
     * Same as matchesIdentity, but both items must also be nonempty.
     */
    public static boolean matches(final BedrockItem query, final BedrockItem candidate,
                                  final Function<Integer, ?> blocks, final Function<String[], Set<String>> restrictions) {
        return query != null && candidate != null && !query.isEmpty() && !candidate.isEmpty() && matchesIdentity(query, candidate, blocks, restrictions);
    }

    public static boolean matchesIdentity(final BedrockItem query, final BedrockItem candidate,
                                          final Function<Integer, ?> blocks, final Function<String[], Set<String>> restrictions) {
        // A query identifier of 0 or -1 never matches. Different data values still match if either
        // side is the wildcard.
        if (query == null || candidate == null || query.identifier() == 0 || query.identifier() == -1 || query.identifier() != candidate.identifier() ||
            (query.data() != candidate.data() && query.data() != Short.MAX_VALUE && candidate.data() != Short.MAX_VALUE)) {
            return false;
        }
        if (query.hasBlockState()) {
            final Object block = blocks.apply(query.blockRuntimeId());
            // Block states are compared by reference, so the lookup must return the same instance
            // for equal states. This check applies only when the query has a block state, not when
            // only the candidate does.
            if (!candidate.hasBlockState() || block == null || block != blocks.apply(candidate.blockRuntimeId())) {
                return false;
            }
        }
        return NativeItemStacking.userDataEqual(query.tag(), candidate.tag()) &&
            query.blockingTicks() == candidate.blockingTicks() &&
            restrictions.apply(query.canPlace()).equals(restrictions.apply(candidate.canPlace())) &&
            restrictions.apply(query.canBreak()).equals(restrictions.apply(candidate.canBreak()));
    }

    private NativeItemStackMatcher() {
    }
}
