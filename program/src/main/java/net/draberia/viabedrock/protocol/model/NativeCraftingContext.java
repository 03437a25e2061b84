/*
 * Holds a crafting table's grid size, name and tags. read builds it from NBT and uses 0, an empty
 * name or an empty list for any field that is missing or has the wrong type.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.StringTag;

import java.util.List;
import java.util.Objects;

public record NativeCraftingContext(int gridSize, String tableName, List<String> tags) {

    public static final List<String> DEFAULT_TAGS = List.of("crafting_table");

    public NativeCraftingContext {
        Objects.requireNonNull(tableName);
        // Copies tags into an unmodifiable list, so a null list or null element throws.
        tags = List.copyOf(tags);
    }

    public static NativeCraftingContext read(CompoundTag data) {
        final int grid = data.get("grid_size") instanceof IntTag sizeTag ? sizeTag.asInt() : 0;
        final String name = data.get("table_name") instanceof StringTag nameTag ? nameTag.getValue() : "";
        final List<String> tags = data.get("crafting_tags") instanceof ListTag<?> tagList
                ? tagList.getValue().stream().map(tag -> tag instanceof StringTag text ? text.getValue() : "").toList()
                : List.of();
        return new NativeCraftingContext(grid, name, tags);
    }

}
