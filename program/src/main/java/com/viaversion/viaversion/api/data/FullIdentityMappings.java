/*
 * Mappings for identifiers that stay the same across versions: one string-to-id table and one Key
 * array stand for both sides, so mapped-side lookups reuse the unmapped-side methods, and
 * inverse() inverts only the integer Mappings.
 */
package com.viaversion.viaversion.api.data;

import com.viaversion.viaversion.libs.fastutil.objects.Object2IntMap;
import com.viaversion.viaversion.util.Key;

import org.checkerframework.checker.nullness.qual.Nullable;

public class FullIdentityMappings extends FullMappingsBase {

    public FullIdentityMappings(final MappingDataLoader.IdentifiersPair identifiersPair, final Mappings mappings) {
        // Only the unmapped list is read, and the Key array follows its order, so the Key at index
        // i belongs to the i-th identifier.
        this(toInverseMap(identifiersPair.unmapped()), identifiersPair.unmapped().stream().map(Key::of).toArray(Key[]::new), mappings);
    }

    private FullIdentityMappings(final Object2IntMap<String> stringToId, final Key[] idToKey, final Mappings mappings) {
        super(stringToId, stringToId, idToKey, idToKey, mappings);
    }

    @Override
    public @Nullable String identifier(final String mappedIdentifier) {
        return mappedIdentifier(mappedIdentifier);
    }

    @Override
    public @Nullable Key keyFromMappedKey(final String mappedIdentifier) {
        return mappedKeyFromKey(mappedIdentifier);
    }

    @Override
    public boolean isIdentity() {
        return true;
    }

    @Override
    public boolean isIntIdIdentity() {
        return true;
    }

    @Override
    public FullIdentityMappings inverse() {
        return new FullIdentityMappings(stringToId, idToKey, mappings.inverse());
    }
}
