package com.viaversion.viaversion.api.minecraft;

import com.viaversion.viaversion.util.Key;

public interface RegistryKey {

    /**
     * The registry key.
     *
     * @return registry key
     */
    Key registry();

    /**
     * The string is parsed with Key.of before being wrapped.
     */
    static RegistryKey of(final String key) {
        return new SimpleRegistryKey(Key.of(key));
    }
}
