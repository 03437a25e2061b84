/*
 * Maps the numeric action value of a player-list packet to its enum constant and back. The static
 * block fills a value-keyed table from `values()`. Value lookups return null or the fallback for
 * unknown numbers, and name lookups scan the constants case-insensitively.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectMap;
import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectOpenHashMap;

public enum PlayerListPacketType {

    Add(1),
    Remove(0),
    ;

    private final static Int2ObjectMap<PlayerListPacketType> BY_VALUE = new Int2ObjectOpenHashMap<>();

    static {
        for (PlayerListPacketType value : values()) {
            // The guard means that if two constants shared a value, the first one declared would
            // keep the slot.
            if (!BY_VALUE.containsKey(value.value)) BY_VALUE.put(value.value, value);
        }
    }

    public static PlayerListPacketType getByValue(final int value) {
        // Gives null for any value not declared here, for example 2.
        return BY_VALUE.get(value);
    }

    public static PlayerListPacketType getByValue(final int value, final PlayerListPacketType fallback) {
        return BY_VALUE.getOrDefault(value, fallback);
    }

    public static PlayerListPacketType getByName(final String name) {
        for (PlayerListPacketType value : values()) {
            if (value.name().equalsIgnoreCase(name)) return value;
        }
        return null;
    }

    public static PlayerListPacketType getByName(final String name, final PlayerListPacketType fallback) {
        for (PlayerListPacketType value : values()) {
            if (value.name().equalsIgnoreCase(name)) return value;
        }
        return fallback;
    }

    PlayerListPacketType(final PlayerListPacketType value) {
        this(value.value);
    }

    PlayerListPacketType(final int value) {
        this.value = value;
    }

    private final int value;

    public int getValue() {
        return this.value;
    }

}
