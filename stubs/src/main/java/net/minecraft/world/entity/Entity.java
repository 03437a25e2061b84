/*
 * Stand-in for the game's Entity: an id and UUID in a level, with position, rotation, motion, riding and the
 * ground flag the add-on reads. Nothing moves, turns or removes it by itself.
 */
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final Level level;
    /**
     * Every entity starts at 0 here; the game numbers each new entity from a shared counter.
     */
    private int id;
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private boolean onGround;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    protected Entity(final Level level) {
        this.level = level;
    }

    public int getId() {
        return this.id;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return this.uuid;
    }

    public void setUUID(final UUID uuid) {
        this.uuid = uuid;
    }

    public Level level() {
        return this.level;
    }

    /**
     * Fixed empty; the game returns the level's registries.
     */
    public RegistryAccess registryAccess() {
        return RegistryAccess.EMPTY;
    }

    public void setPos(final double x, final double y, final double z) {
        this.position = new Vec3(x, y, z);
    }

    public double getX() {
        return this.position.x;
    }

    public double getY() {
        return this.position.y;
    }

    public double getZ() {
        return this.position.z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(this.position.x, this.position.y, this.position.z);
    }

    public float getEyeHeight() {
        return 0.0F;
    }

    public Vec3 getEyePosition(final float partialTick) {
        return this.position.add(0.0, this.getEyeHeight(), 0.0);
    }

    public Vec3 getDeltaMovement() {
        return this.deltaMovement;
    }

    public void setDeltaMovement(final Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void setDeltaMovement(final double x, final double y, final double z) {
        this.deltaMovement = new Vec3(x, y, z);
    }

    public float getXRot() {
        return this.xRot;
    }

    public float getYRot() {
        return this.yRot;
    }

    public boolean onGround() {
        return this.onGround;
    }

    public void setOnGround(final boolean onGround) {
        this.onGround = onGround;
    }

    /**
     * Nothing removes an entity in the stand-in.
     */
    public boolean isAlive() {
        return true;
    }

    public boolean isPassenger() {
        return this.vehicle != null;
    }

    public Entity getVehicle() {
        return this.vehicle;
    }

    public Entity getRootVehicle() {
        Entity root = this;
        while (root.vehicle != null) {
            root = root.vehicle;
        }
        return root;
    }

    /**
     * Always succeeds; the game can refuse, as when the vehicle takes no more passengers.
     */
    public boolean startRiding(final Entity vehicle) {
        this.stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (this.vehicle != null) {
            this.vehicle.passengers.remove(this);
            this.vehicle = null;
        }
    }

    /**
     * The first passenger drives, as for the game's boats and saddled horses.
     */
    public LivingEntity getControllingPassenger() {
        // Here any entity's first living passenger drives; the game's base entity gives null,
        // leaving drivers to vehicles that override it.
        return !this.passengers.isEmpty() && this.passengers.getFirst() instanceof final LivingEntity driver ? driver : null;
    }

    /**
     * The client simulates an entity that its own player drives.
     */
    public boolean isLocalInstanceAuthoritative() {
        return this.getControllingPassenger() instanceof final Player player && player.isLocalPlayer();
    }
}
