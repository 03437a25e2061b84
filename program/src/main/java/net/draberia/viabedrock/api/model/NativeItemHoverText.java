package net.draberia.viabedrock.api.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;

import java.util.ArrayList;
import java.util.List;

/**
 * The hover text a Bedrock item's own display data gives it: its custom name, then its lore
 * lines, one a line.
 */
public final class NativeItemHoverText {
    private NativeItemHoverText() {
    }

    /**
     * "" for an empty item, null when the item names no custom text (no display compound, or a
     * mistyped name or lore), else the text.
     */
    public static String custom(final boolean empty, final CompoundTag tag) {
        if (empty) {
            return "";
        }
        final CompoundTag display = tag == null ? null : tag.getCompoundTag("display");
        if (display == null) {
            return null;
        }
        final List<String> lines = new ArrayList<>();
        final Tag name = display.get("Name");
        if (name != null) {
            if (!(name instanceof final StringTag text)) return null;
            lines.add(text.getValue());
        }
        final Tag lore = display.get("Lore");
        if (lore != null) {
            if (!(lore instanceof final ListTag<?> list) || !list.isEmpty() && list.getElementType() != StringTag.class) return null;
            list.getValue().forEach(line -> lines.add(((StringTag) line).getValue()));
        }
        return lines.isEmpty() ? null : String.join("\n", lines);
    }
}
