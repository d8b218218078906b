/*
 * Entity component that records a bounty a player is tracking: fight id, world name, target X and
 * Z coordinates, and gold and silver rewards. registerType registers the type with
 * EntityStore.REGISTRY once, and getComponentType throws IllegalStateException until that has
 * happened. All state lives in plain mutable fields that the setters change. clone produces an
 * independent copy through the private copy constructor.
 */
package de.minonix.orbisgalactic.util;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Marks a player as tracking an accepted bounty.
 * Holds fight id, world, target position, and reward data.
 */
public final class BountyTrackerComponent implements Component<EntityStore> {

    /**
     * Volatile so that a type written under the class lock in registerType is visible to threads
     * that read it without locking.
     */
    private static volatile ComponentType<EntityStore, BountyTrackerComponent> componentType;

    @Nullable
    private String fightId;
    @Nullable
    private String worldName;
    /**
     * Only the horizontal target is stored; no Y coordinate is kept.
     */
    private int targetX;
    private int targetZ;
    private int goldReward;
    private int silverReward;

    /**
     * Used as the registry factory; the strings start as null and the numbers as zero.
     */
    public BountyTrackerComponent() {
    }

    /**
     * Copies every field one by one. The two strings are shared, which is harmless because Java
     * strings are immutable.
     */
    private BountyTrackerComponent(@Nonnull final BountyTrackerComponent other) {
        this.fightId = other.fightId;
        this.worldName = other.worldName;
        this.targetX = other.targetX;
        this.targetZ = other.targetZ;
        this.goldReward = other.goldReward;
        this.silverReward = other.silverReward;
    }

    public static void registerType() {
        // This fast path skips the lock once the type is registered. The second check inside the
        // lock stops two threads that race past this point from both registering.
        if (componentType != null) return;
        synchronized (BountyTrackerComponent.class) {
            if (componentType != null) return;
            componentType = EntityStore.REGISTRY.registerComponent(BountyTrackerComponent.class, BountyTrackerComponent::new);
        }
    }

    @Nonnull
    public static ComponentType<EntityStore, BountyTrackerComponent> getComponentType() {
        // Reads the volatile field once, so the check and the return see the same value.
        final ComponentType<EntityStore, BountyTrackerComponent> t = componentType;
        if (t == null) {
            throw new IllegalStateException("BountyTrackerComponent.registerType() must be called before use.");
        }
        return t;
    }

    @Nullable
    public String getFightId() {
        return fightId;
    }

    public void setFightId(@Nullable final String fightId) {
        this.fightId = fightId;
    }

    @Nullable
    public String getWorldName() {
        return worldName;
    }

    public void setWorldName(@Nullable final String worldName) {
        this.worldName = worldName;
    }

    public int getTargetX() {
        return targetX;
    }

    public void setTargetX(final int targetX) {
        this.targetX = targetX;
    }

    public int getTargetZ() {
        return targetZ;
    }

    public void setTargetZ(final int targetZ) {
        this.targetZ = targetZ;
    }

    public int getGoldReward() {
        return goldReward;
    }

    public void setGoldReward(final int goldReward) {
        this.goldReward = goldReward;
    }

    public int getSilverReward() {
        return silverReward;
    }

    public void setSilverReward(final int silverReward) {
        this.silverReward = silverReward;
    }

    @Nonnull
    @Override
    public Component<EntityStore> clone() {
        return new BountyTrackerComponent(this);
    }
}
