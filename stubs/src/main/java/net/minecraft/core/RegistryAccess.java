/*
 * Stand-in for the game client's RegistryAccess: the synchronized registries. The stand-in holds none.
 */
package net.minecraft.core;

public interface RegistryAccess {
    RegistryAccess EMPTY = new RegistryAccess() {
    };
}
