/*
 * A minimal RegistryKey that holds one Key and prints as that Key's string form.
 */
package com.viaversion.viaversion.api.minecraft;

import com.viaversion.viaversion.util.Key;

record SimpleRegistryKey(Key registry) implements RegistryKey {

    @Override
    public String toString() {
        return registry.toString();
    }
}
