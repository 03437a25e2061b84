package net.draberia.viabedrock.protocol.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The presets of the last valid CAMERA_PRESETS packet, by index, each resolved against its parents down to one of the
 * built-in cameras. A preset whose chain ends nowhere, or loops, stays unresolved: it is listed by identifier and its
 * index gives null.
 */
public final class CameraPresetRegistry {
    public static final CameraPresetRegistry EMPTY = new CameraPresetRegistry(List.of());

    private final List<Resolved> resolved = new ArrayList<>();
    private final List<String> unresolved = new ArrayList<>();

    /**
     * Throws IllegalArgumentException for a preset without an identifier or an identifier given twice.
     */
    public CameraPresetRegistry(final List<CameraPreset> presets) {
        final Map<String, CameraPreset> byIdentifier = new HashMap<>();
        for (final CameraPreset preset : presets) {
            if (preset.identifier().isEmpty()) throw new IllegalArgumentException("Camera preset without identifier");
            if (byIdentifier.put(preset.identifier(), preset) != null) throw new IllegalArgumentException("Duplicate camera preset " + preset.identifier());
        }
        for (final CameraPreset preset : presets) {
            final Resolved entry = resolve(preset, byIdentifier);
            this.resolved.add(entry);
            if (entry == null) this.unresolved.add(preset.identifier());
        }
    }

    private static Resolved resolve(final CameraPreset preset, final Map<String, CameraPreset> byIdentifier) {
        final Set<String> seen = new HashSet<>();
        CameraPreset merged = preset;
        CameraPreset current = preset;
        while (seen.add(current.identifier())) {
            // A preset without a parent is a built-in camera itself; a parent that is no listed preset must be one.
            if (current.parent().isEmpty()) {
                final Base base = Base.byIdentifier(current.identifier());
                return base == null ? null : new Resolved(base, merged);
            }
            final CameraPreset parent = byIdentifier.get(current.parent());
            if (parent == null) {
                final Base base = Base.byIdentifier(current.parent());
                return base == null ? null : new Resolved(base, merged);
            }
            merged = merged.inherit(parent);
            current = parent;
        }
        return null;
    }

    public List<String> unresolved() {
        return Collections.unmodifiableList(this.unresolved);
    }

    /**
     * The preset at index, as the camera instruction names it, or null when there is none or it is unresolved.
     */
    public Resolved get(final long index) {
        return index >= 0 && index < this.resolved.size() ? this.resolved.get((int) index) : null;
    }

    public record Resolved(Base base, CameraPreset preset) {
    }

    /**
     * The built-in cameras a preset chain ends in.
     */
    public enum Base {
        FIRST_PERSON("minecraft:first_person"),
        THIRD_PERSON("minecraft:third_person"),
        THIRD_PERSON_FRONT("minecraft:third_person_front"),
        FREE("minecraft:free"),
        FOLLOW_ORBIT("minecraft:follow_orbit");

        private final String identifier;

        Base(final String identifier) {
            this.identifier = identifier;
        }

        public static Base byIdentifier(final String identifier) {
            for (final Base base : values()) {
                if (base.identifier.equals(identifier)) return base;
            }
            return null;
        }
    }
}
