/*
 * Holds a snapshot of a Bedrock item stack and converts it to and from a version 2 compound tag.
 * fromItem copies fields from a BedrockItem, and toTag writes them under fixed keys together with
 * the user data and the list element types that NativeItemListTypes captures from it. fromTag
 * checks every key's tag type and returns null instead of throwing when the tag is malformed, then
 * rebuilds the user data through NativeItemListTypes.restore. The user data is copied on the way
 * in and on the way out.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.LongTag;
import com.viaversion.nbt.tag.ShortTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;

import java.util.Arrays;
import java.util.List;

import net.draberia.viabedrock.protocol.model.BedrockItem;

public record NativeItemStackData(int itemId, short auxiliaryValue, int blockRuntimeId, long blockingTicks, List<String> canPlace, List<String> canBreak, CompoundTag userData) {

    public NativeItemStackData {
        // List.copyOf gives unmodifiable lists and throws on a null element.
        canPlace = List.copyOf(canPlace);
        canBreak = List.copyOf(canBreak);
        // The tag is copied so later changes to the caller's tag do not reach the record.
        userData = userData == null ? null : userData.copy();
    }

    @Override
    public CompoundTag userData() {
        // Returns a copy so callers cannot change the stored tag through it.
        return this.userData == null ? null : this.userData.copy();
    }

    public static NativeItemStackData fromItem(final BedrockItem item) {
        return new NativeItemStackData(
                item.identifier(),
                item.data(),
                item.blockRuntimeId(),
                item.blockingTicks(),
                Arrays.asList(item.canPlace()),
                Arrays.asList(item.canBreak()),
                item.tag()
        );
    }

    public CompoundTag toTag() {
        final CompoundTag tag = new CompoundTag();
        // fromTag accepts only this version number.
        tag.putInt("version", 2);
        tag.putInt("item_id", this.itemId);
        tag.putShort("auxiliary_value", this.auxiliaryValue);
        tag.putInt("block_runtime_id", this.blockRuntimeId);
        tag.putLong("blocking_ticks", this.blockingTicks);
        tag.put("can_place", strings(this.canPlace));
        tag.put("can_break", strings(this.canBreak));
        if (this.userData != null) {
            tag.put("user_data", this.userData.copy());
            final ListTag<CompoundTag> listTypes = NativeItemListTypes.capture(this.userData);
            // Only a non-empty set of list types is written, so the key may be absent.
            if (!listTypes.isEmpty()) tag.put("user_data_list_types", listTypes);
        }
        return tag;
    }

    public static NativeItemStackData fromTag(final CompoundTag tag) {
        // Each field must have its exact tag type, so an item_id stored as a LongTag rejects the
        // whole tag. A user_data entry that is not a compound also rejects it.
        if (tag == null || !(tag.get("version") instanceof IntTag version) || version.asInt() != 2
                || !(tag.get("item_id") instanceof IntTag itemId) || !(tag.get("auxiliary_value") instanceof ShortTag auxiliary)
                || !(tag.get("block_runtime_id") instanceof IntTag blockRuntime) || !(tag.get("blocking_ticks") instanceof LongTag blockingTicks)
                || (tag.contains("user_data") && !(tag.get("user_data") instanceof CompoundTag))) {
            return null;
        }

        final List<String> canPlace = readStrings(tag.get("can_place"));
        final List<String> canBreak = readStrings(tag.get("can_break"));
        // A missing list also lands here, since readStrings returns null for anything that is not
        // a ListTag.
        if (canPlace == null || canBreak == null) return null;
        try {
            final CompoundTag userData = NativeItemListTypes.restore(tag.getCompoundTag("user_data"), tag.get("user_data_list_types"));
            return new NativeItemStackData(itemId.asInt(), auxiliary.asShort(), blockRuntime.asInt(), blockingTicks.asLong(), canPlace, canBreak, userData);
        } catch (final IllegalArgumentException | IndexOutOfBoundsException invalid) {
            return null;
        }
    }

    private static ListTag<StringTag> strings(final List<String> values) {
        final ListTag<StringTag> tag = new ListTag<>(StringTag.class);
        for (final String value : values) tag.add(new StringTag(value));
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static List<String> readStrings(final Tag tag) {
        // An empty list is accepted whatever its element type, and a non-empty one must hold
        // StringTags, which the cast below relies on.
        if (!(tag instanceof ListTag<?> list) || !list.isEmpty() && list.getElementType() != StringTag.class) return null;
        return list.getValue().stream().map(value -> ((StringTag) value).getValue()).toList();
    }
}
