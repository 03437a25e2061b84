/*
 * Stand-in for the game's Entity: an id in a level.
 */
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.core.RegistryAccess;

public abstract class Entity {
    private final Level level;
    private int id;

    protected Entity(final Level level) {
        this.level = level;
    }

    public int getId() {
        return this.id;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public Level level() {
        return this.level;
    }

    /**
     * The registries the level was synchronized with; the stand-in holds none.
     */
    public RegistryAccess registryAccess() {
        return RegistryAccess.EMPTY;
    }
}
