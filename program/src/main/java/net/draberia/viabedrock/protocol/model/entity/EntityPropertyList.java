/*
 * Builds an ordered, immutable list of entity property definitions from an NBT compound and uses
 * it to turn index-keyed raw values into named values. A property's position in the list is the
 * index that raw value maps refer to. Int-typed raw values cover boolean, int and enum properties,
 * while float raw values match only float properties. resolveValues runs both resolvers and
 * decodes each value by its property kind into one name-to-value map.
 */
package net.draberia.viabedrock.protocol.model.entity;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.viaversion.libs.fastutil.ints.Int2IntMap;
import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.draberia.viabedrock.protocol.model.EntityProperties;

public record EntityPropertyList(List<EntityProperty> properties) {

    public EntityPropertyList {
        properties = List.copyOf(properties);
    }

    /**
     * All or nothing: any malformed definition makes the whole result empty rather than skipping
     * that entry, so the indices of later properties stay aligned with the source list.
     */
    public static Optional<EntityPropertyList> fromTag(final CompoundTag tag) {
        final ListTag<CompoundTag> definitions = tag.getListTag("properties", CompoundTag.class);
        if (definitions == null) {
            return Optional.empty();
        }

        final List<EntityProperty> properties = new ArrayList<>(definitions.size());
        for (final CompoundTag definition : definitions) {
            final String name = definition.getString("name");
            // A definition needs a non-blank name and an explicit type; a missing type would
            // otherwise read as type 0 and be taken for an int property.
            if (name == null || name.isBlank() || !definition.contains("type")) {
                return Optional.empty();
            }

            // Type codes map 0 to int, 1 to float, 2 to boolean and 3 to enum; any other code
            // rejects the list.
            switch (definition.getInt("type")) {
                case 0 -> properties.add(new EntityProperty.IntProperty(name, definition.getInt("min"), definition.getInt("max")));
                case 1 -> properties.add(new EntityProperty.FloatProperty(name, definition.getFloat("min"), definition.getFloat("max")));
                case 2 -> properties.add(new EntityProperty.BooleanProperty(name));
                case 3 -> {
                    final ListTag<StringTag> values = definition.getListTag("enum", StringTag.class);
                    // An enum with no values could never resolve to a name, so it is treated as
                    // malformed.
                    if (values == null || values.isEmpty()) {
                        return Optional.empty();
                    }
                    properties.add(new EntityProperty.EnumProperty(name, values.stream().map(StringTag::getValue).toList()));
                }
                default -> {
                    return Optional.empty();
                }
            }
        }

        return Optional.of(new EntityPropertyList(properties));
    }

    public List<IntValue> resolveInts(final Int2IntMap values) {
        final List<IntValue> resolved = new ArrayList<>(values.size());
        for (final Int2IntMap.Entry entry : values.int2IntEntrySet()) {
            final int index = entry.getIntKey();
            // Out-of-range indices and float properties are dropped, so every returned value
            // points to a boolean, int or enum definition.
            if (index >= 0 && index < this.properties.size() && !(this.properties.get(index) instanceof EntityProperty.FloatProperty)) {
                resolved.add(new IntValue(this.properties.get(index), entry.getIntValue()));
            }
        }
        return resolved;
    }

    public List<FloatValue> resolveFloats(final Int2ObjectMap<Float> values) {
        final List<FloatValue> resolved = new ArrayList<>(values.size());
        for (final Int2ObjectMap.Entry<Float> entry : values.int2ObjectEntrySet()) {
            final int index = entry.getIntKey();
            // Only indices that point to a float property are kept.
            if (index >= 0 && index < this.properties.size() && this.properties.get(index) instanceof final EntityProperty.FloatProperty property) {
                resolved.add(new FloatValue(property, entry.getValue()));
            }
        }
        return resolved;
    }

    /**
     * Returns an immutable map; if two properties share an identifier, the value put last wins,
     * and float values are put after int values.
     */
    public Map<String, Object> resolveValues(final EntityProperties values) {
        final Map<String, Object> resolved = new HashMap<>();
        for (final IntValue entry : this.resolveInts(values.intProperties())) {
            if (entry.property() instanceof final EntityProperty.BooleanProperty property) {
                // Booleans arrive as ints: zero becomes false and any other value becomes true, so
                // 2 resolves to true.
                resolved.put(property.identifier(), entry.value() != 0);
            } else if (entry.property() instanceof final EntityProperty.IntProperty property) {
                resolved.put(property.identifier(), entry.value());
            } else if (entry.property() instanceof final EntityProperty.EnumProperty property && entry.value() >= 0 && entry.value() < property.possibleValues().size()) {
                resolved.put(property.identifier(), property.possibleValues().get(entry.value()));
            }
        }
        for (final FloatValue entry : this.resolveFloats(values.floatProperties())) {
            // NaN and infinite floats are left out, so only finite numbers reach the map.
            if (Float.isFinite(entry.value())) {
                resolved.put(entry.property().identifier(), entry.value());
            }
        }
        return Map.copyOf(resolved);
    }

    public record IntValue(EntityProperty property, int value) {
    }

    public record FloatValue(EntityProperty.FloatProperty property, float value) {
    }

}
