/*
 * Describes entity property definitions as four record kinds: boolean, int range, float range and
 * enum.
 */
package net.draberia.viabedrock.protocol.model.entity;

import java.util.List;

public sealed interface EntityProperty {

    record BooleanProperty(String identifier) implements EntityProperty {
    }

    record IntProperty(String identifier, int minValue, int maxValue) implements EntityProperty {
    }

    record FloatProperty(String identifier, float minValue, float maxValue) implements EntityProperty {
    }

    record EnumProperty(String identifier, List<String> possibleValues) implements EntityProperty {

        public EnumProperty {
            // Keeps an immutable copy so later changes to the caller's list do not reach the
            // record.
            possibleValues = List.copyOf(possibleValues);
        }

    }

}
