/*
 * Turns an item stack into the named values a native inventory UI binds to: count, durability,
 * lock flags and optional hover text. values reads the stack's custom data, rejects bundles,
 * derives a lock code from a retained native stack snapshot, and fills one map under cursor or
 * slot key prefixes. hover converts that same snapshot from the game's NBT types to the protocol
 * library's types through a size-limited byte buffer to produce text. lock checks the snapshot's
 * shape before reading its lock byte.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.nbt.io.NBTIO;
import com.viaversion.nbt.limiter.TagLimiter;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.draberia.viabedrock.api.model.NativeItemHoverText;
import net.draberia.viabedrock.api.model.NativeItemStackData;

final class NativeInventoryItemPresentation {
    private NativeInventoryItemPresentation() {
    }

    /**
     * cursor selects the key prefixes for the held item, and showTags may be null only when the
     * stack is empty or carries no lock; the returned map is immutable.
     */
    static Map<String, JsonElement> values(ItemStack stack, boolean cursor, Boolean showTags) {
        final CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        // copyTag gives a private copy, and a stack without custom data reads as an empty tag, so
        // the identifier defaults to "".
        final CompoundTag data = custom == null ? new CompoundTag() : custom.copyTag();
        final String identifier = data.getStringOr("viabedrock:item_identifier", "");
        if (stack.has(DataComponents.BUNDLE_CONTENTS) || identifier.equals("minecraft:bundle")
            || identifier.startsWith("minecraft:") && identifier.endsWith("_bundle")) {
            throw new IllegalArgumentException("Native bundle storage presentation is not yet supported");
        }
        final int lock = lock(data);
        // lock runs first, so a malformed snapshot throws here before any value is built.
        if (lock != 0 && !stack.isEmpty() && showTags == null) {
            throw new IllegalArgumentException("Native locked-item gamerule is unavailable");
        }
        final boolean showLock = !stack.isEmpty() && Boolean.TRUE.equals(showTags);
        final String item = cursor ? "#selected_item_" : "#item_";
        // Lock keys use a different cursor prefix than durability keys, though both use #item_ for
        // slots.
        final String selected = cursor ? "#inventory_selected_item_" : "#item_";
        Map<String, JsonElement> result = new HashMap<>();
        result.put(cursor ? "#inventory_selected_item_stack_count" : "#inventory_stack_count",
            new JsonPrimitive(stack.getCount()));
        result.put(item + "durability_visible", new JsonPrimitive(stack.isDamageableItem() && stack.isDamaged()));
        result.put(item + "durability_total_amount", new JsonPrimitive(stack.getMaxDamage()));
        // Remaining durability; a max of 250 with 40 damage gives 210.
        result.put(item + "durability_current_amount", new JsonPrimitive(stack.getMaxDamage() - stack.getDamageValue()));
        // Lock code 2 means locked in inventory and 1 locked in slot, while any other nonzero code
        // only sets the generic lock flag.
        result.put(selected + "lock_in_inventory", new JsonPrimitive(showLock && lock == 2));
        result.put(selected + "lock_in_slot", new JsonPrimitive(showLock && lock == 1));
        result.put(selected + "lock", new JsonPrimitive(showLock && lock != 0));
        String hover = hover(stack, data);
        // Null hover text leaves the key out, while an empty stack yields "" and so sets it to an
        // empty string.
        if (hover != null) {
            result.put("#hover_text", new JsonPrimitive(hover));
        }
        return Map.copyOf(result);
    }

    /**
     * Returns null when no snapshot is retained, when it is too large, or when conversion or
     * parsing fails.
     */
    static String hover(ItemStack item, CompoundTag custom) {
        if (item.isEmpty()) {
            return "";
        }
        if (custom.get("viabedrock:item_stack") instanceof CompoundTag retained) {
            // The stated size is checked first so an oversized tag is rejected before any bytes
            // are written.
            if (retained.sizeInBytes() > 1048576) {
                return null;
            }
            try {
                final BoundedBytes bytes = new BoundedBytes();
                // Writing through BoundedBytes throws IllegalArgumentException past the limit,
                // which is caught below, and the read is capped again by a tag limiter built from
                // 1048576 and 64.
                NbtIo.write(retained, new DataOutputStream(bytes));
                final com.viaversion.nbt.tag.CompoundTag tag = NBTIO
                    .readTag(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())),
                        TagLimiter.create(1048576, 64),
                        true, com.viaversion.nbt.tag.CompoundTag.class);
                final NativeItemStackData snapshot = NativeItemStackData.fromTag(tag);
                return snapshot == null ? null : NativeItemHoverText.custom(false, snapshot.userData());
            } catch (IOException | IllegalArgumentException invalid) {
                return null;
            }
        }
        return null;
    }

    // Byte buffer that refuses to grow beyond 1 MiB
    private static final class BoundedBytes extends ByteArrayOutputStream {
        @Override
        public synchronized void write(int value) {
            require(1);
            super.write(value);
        }

        @Override
        public synchronized void write(byte[] bytes, int offset, int length) {
            require(length);
            super.write(bytes, offset, length);
        }

        private void require(int length) {
            // Written as a subtraction so count plus length cannot overflow: with count 1048570, a
            // write of 10 fails since 1048566 is less than count.
            if (length < 0 || count > 1048576 - length) {
                throw new IllegalArgumentException("Retained native hover data exceeds its work limit");
            }
        }
    }

    /**
     * Returns 0 with no snapshot or no user_data compound; a snapshot that is not a compound with
     * int version 2 throws.
     */
    static int lock(CompoundTag custom) {
        final Tag snapshot = custom.get("viabedrock:item_stack");
        if (snapshot == null) {
            return 0;
        }
        if (!(snapshot instanceof CompoundTag stack)
            || !(stack.get("version") instanceof IntTag version) || version.intValue() != 2) {
            throw new IllegalArgumentException("Invalid retained native inventory stack");
        }
        final Tag userData = stack.get("user_data");
        if (!(userData instanceof CompoundTag tag)) {
            return 0;
        }
        // Read as unsigned, so a stored byte of -1 becomes 255; a missing or non-byte lock tag
        // gives 0.
        return tag.get("minecraft:item_lock") instanceof ByteTag value
            ? Byte.toUnsignedInt(value.byteValue()) : 0;
    }
}
