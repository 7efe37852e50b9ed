// Stand-in for Minecraft 26.1 (not served by Maven Central): a plain stand-in holding only what this mod and its host call.
package net.minecraft.world.entity;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final EntityType<?> type;
    private final Level level;
    private final Set<String> tags = new LinkedHashSet<>();
    private Vec3 position = Vec3.ZERO;
    private boolean removed;
    private boolean glowing;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public Set<String> entityTags() {
        return tags;
    }

    /**
     * No cap on the number of tags here; Minecraft refuses a new tag once the entity holds 1024.
     */
    public boolean addTag(String tag) {
        return tags.add(tag);
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = position.x - x;
        double dy = position.y - y;
        double dz = position.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * This only sets the flag; in Minecraft, discarding also takes the entity out of its level.
     */
    public void discard() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setGlowingTag(boolean glowing) {
        this.glowing = glowing;
    }

    public boolean isCurrentlyGlowing() {
        return glowing;
    }

    // Nothing in this host falls, makes a sound or takes damage, so these three change nothing.
    public void setNoGravity(boolean noGravity) {
    }

    public void setSilent(boolean silent) {
    }

    public void setInvulnerable(boolean invulnerable) {
    }
}
