package net.draberia.viabedrock.api.model.entity;

import net.draberia.viabedrock.api.model.MovementEffect;

/**
 * An entity as the translator tracks it: its Bedrock runtime id, the Java entity id it is shown under, and the last
 * movement effect the server gave it.
 */
public class Entity {
    private final long runtimeId;
    private final int javaId;
    private MovementEffect movementEffect;

    public Entity(final long runtimeId, final int javaId) {
        this.runtimeId = runtimeId;
        this.javaId = javaId;
    }

    public long runtimeId() {
        return this.runtimeId;
    }

    public int javaId() {
        return this.javaId;
    }

    public void setMovementEffect(final MovementEffect movementEffect) {
        this.movementEffect = movementEffect;
    }

}
