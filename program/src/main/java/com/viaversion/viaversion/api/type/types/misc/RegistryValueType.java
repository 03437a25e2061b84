/*
 * A registry-backed varint type with a fixed table of Keys. The varint value is an index into that
 * table, and writing through Ops emits the Key at that index instead of the number.
 */
package com.viaversion.viaversion.api.type.types.misc;

import com.viaversion.viaversion.api.minecraft.RegistryKey;
import com.viaversion.viaversion.api.minecraft.codec.Ops;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.VarIntType;
import com.viaversion.viaversion.util.Key;

public final class RegistryValueType extends VarIntType implements RegistryKey {

    private final Key registry;
    private final Key[] keys;

    public RegistryValueType(final Key registry, final String... keys) {
        this.registry = registry;
        this.keys = new Key[keys.length];
        for (int i = 0; i < keys.length; i++) {
            // Each string is parsed with Key.of once, in argument order, so index i stays tied to
            // the i-th argument.
            this.keys[i] = Key.of(keys[i]);
        }
    }

    @Override
    public void write(final Ops ops, final Integer value) {
        Types.IDENTIFIER.write(ops, keys[value]);
    }

    public Key[] keys() {
        return keys;
    }

    public Key byId(final int id) {
        return keys[id];
    }

    @Override
    public Key registry() {
        return registry;
    }
}
