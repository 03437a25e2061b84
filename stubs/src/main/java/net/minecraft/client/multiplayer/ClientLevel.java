/*
 * Stand-in for the game client's ClientLevel: the client's world, holding the entities the server spawned.
 */
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final Map<Integer, Entity> entities = new HashMap<>();

    public void addEntity(final Entity entity) {
        this.entities.put(entity.getId(), entity);
    }

    public void removeEntity(final int id) {
        this.entities.remove(id);
    }

    @Override
    public Entity getEntity(final int id) {
        return this.entities.get(id);
    }

    @Override
    public boolean isClientSide() {
        return true;
    }
}
