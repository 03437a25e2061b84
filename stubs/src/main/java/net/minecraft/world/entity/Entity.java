/*
 * Stand-in for the game's Entity: an id in a level, with a position, motion, riding and ground state.
 */
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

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

    // Position, motion, riding and ground state, for player corrections and vehicle predictions.
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private Vec3 deltaMovement = Vec3.ZERO;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private boolean onGround;

    public UUID getUUID() {
        return this.uuid;
    }

    public void setUUID(final UUID uuid) {
        this.uuid = uuid;
    }

    public double getX() {
        return this.x;
    }

    public double getY() {
        return this.y;
    }

    public double getZ() {
        return this.z;
    }

    public void setPos(final double x, final double y, final double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(this.x, this.y, this.z);
    }

    public Vec3 getDeltaMovement() {
        return this.deltaMovement;
    }

    public void setDeltaMovement(final Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    /**
     * Nothing is hurt or removed in the stand-in.
     */
    public boolean isAlive() {
        return true;
    }

    public boolean onGround() {
        return this.onGround;
    }

    public void setOnGround(final boolean onGround) {
        this.onGround = onGround;
    }

    public void startRiding(final Entity vehicle) {
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
    }

    public Entity getVehicle() {
        return this.vehicle;
    }

    public boolean isPassenger() {
        return this.vehicle != null;
    }

    public Entity getRootVehicle() {
        return this.vehicle == null ? this : this.vehicle.getRootVehicle();
    }

    /**
     * The first passenger drives when it is a living entity.
     */
    public LivingEntity getControllingPassenger() {
        return !this.passengers.isEmpty() && this.passengers.get(0) instanceof final LivingEntity driver ? driver : null;
    }

    /**
     * This client simulates an entity that its own player drives.
     */
    public boolean isLocalInstanceAuthoritative() {
        final LivingEntity driver = this.getControllingPassenger();
        return driver != null && driver.isLocalInstanceAuthoritative();
    }
}
