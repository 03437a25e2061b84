/*
 * Keeps the unmapped and mapped identifiers as plain string arrays and gives the base class empty
 * Key arrays. A string lookup goes from string to id through the inverse maps, across the integer
 * Mappings, and back to a string by array index, so every method that returns a Key is
 * unsupported.
 */
package com.viaversion.viaversion.api.data;

import com.viaversion.viaversion.libs.fastutil.objects.Object2IntMap;
import com.viaversion.viaversion.util.Key;

import org.checkerframework.checker.nullness.qual.Nullable;

public class LegacyFullStringMappingsBase extends FullMappingsBase {

    private final String[] idToString;
    private final String[] mappedIdToString;

    public LegacyFullStringMappingsBase(final MappingDataLoader.IdentifiersPair identifiersPair, final Mappings mappings) {
        // The string-to-id maps come from the same two lists that fill the arrays below, which the
        // id lookups read by position.
        super(toInverseMap(identifiersPair.unmapped()), toInverseMap(identifiersPair.mapped()), new Key[0], new Key[0], mappings);
        idToString = identifiersPair.unmapped().toArray(new String[0]);
        mappedIdToString = identifiersPair.mapped().toArray(new String[0]);
    }

    private LegacyFullStringMappingsBase(final Object2IntMap<String> stringToId, final Object2IntMap<String> mappedStringToId, final String[] idToString, final String[] mappedIdToString, final Mappings mappings) {
        super(stringToId, mappedStringToId, new Key[0], new Key[0], mappings);
        this.idToString = idToString;
        this.mappedIdToString = mappedIdToString;
    }

    @Override
    public String identifier(final int id) {
        // Out-of-range ids, negative ones included, give null instead of an array exception; a
        // stored name passes through Key.namespaced before it is returned.
        if (id < 0 || id >= idToString.length) {
            return null;
        }
        return Key.namespaced(idToString[id]);
    }

    @Override
    public @Nullable String identifier(final String mappedIdentifier) {
        // This goes in the reverse direction: the mapped id becomes an unmapped id through the
        // inverted integer Mappings, and -1 at either step means there is no match.
        final int mappedId = mappedId(mappedIdentifier);
        if (mappedId == -1) {
            return null;
        }

        final int id = mappings.inverse().getNewId(mappedId);
        return id != -1 ? identifier(id) : null;
    }

    @Override
    public @Nullable String mappedIdentifier(final int mappedId) {
        if (mappedId < 0 || mappedId >= mappedIdToString.length) {
            return null;
        }
        return Key.namespaced(mappedIdToString[mappedId]);
    }

    @Override
    public @Nullable String mappedIdentifier(final String identifier) {
        final int id = id(identifier);
        if (id == -1) {
            return null;
        }

        final int mappedId = mappings.getNewId(id);
        return mappedId != -1 ? mappedIdentifier(mappedId) : null;
    }

    /**
     * The Key arrays handed to the base class are empty, so each Key lookup here throws.
     */
    @Override
    public @Nullable Key keyFromId(final int id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public @Nullable Key keyFromMappedKey(final String mappedIdentifier) {
        throw new UnsupportedOperationException();
    }

    @Override
    public @Nullable Key mappedKeyFromMappedId(final int mappedId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public @Nullable Key mappedKeyFromKey(final String identifier) {
        throw new UnsupportedOperationException();
    }

    @Override
    public FullMappings inverse() {
        // Swaps the maps and arrays of the two sides and inverts the integer Mappings, so the
        // inverse reads the mapped list as its unmapped one.
        return new LegacyFullStringMappingsBase(mappedStringToId, stringToId, mappedIdToString, idToString, mappings.inverse());
    }
}
