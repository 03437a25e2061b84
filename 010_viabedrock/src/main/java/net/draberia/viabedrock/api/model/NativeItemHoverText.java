package net.draberia.viabedrock.api.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;

import java.util.ArrayList;
import java.util.List;

/**
 * The hover text an item's user data gives it: its custom name, then its lore lines.
 */
public final class NativeItemHoverText {

    private NativeItemHoverText() {
    }

    /**
     * Null when the stack is empty or its user data names no custom name or lore.
     */
    public static String custom(final boolean empty, final CompoundTag userData) {
        final CompoundTag display = empty || userData == null ? null : userData.getCompoundTag("display");
        if (display == null) return null;
        final List<String> lines = new ArrayList<>();
        if (display.get("Name") instanceof final StringTag name) lines.add(name.getValue());
        if (display.get("Lore") instanceof final ListTag<?> lore) {
            for (final Tag line : lore.getValue()) {
                if (line instanceof final StringTag text) lines.add(text.getValue());
            }
        }
        return lines.isEmpty() ? null : String.join("\n", lines);
    }
}
