/*
 * Holds the per-throw state for a thrown lightsaber entity: who threw it, where its item should go
 * back to, its tuning values, its progress (age, whether it is returning, current return speed)
 * and the entities already hit on each leg. The component type must be registered once through
 * register before getComponentType is called. Each throw is set up with init, which overwrites the
 * thrower, the return target and the tuning values it takes and resets all progress.
 * restoreItemIfAny hands the held item back to the thrower and clears it, so a second call does
 * nothing. Clone copies the state, with fresh copies of the start position and hit sets.
 */
package de.minonix.orbisgalactic.lightsaberthrow;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentRegistryProxy;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

public final class LightsaberThrowReturnComponent implements Component<EntityStore> {
    /**
     * Transient fields hold live refs, containers and collections; the remaining fields are plain
     * numbers and flags.
     */
    @Nullable
    public transient Ref<EntityStore> thrower;

    @Nullable
    public transient ItemContainer returnItemContainer;

    /**
     * A negative slot means no fixed slot, so restoreItemIfAny places the item anywhere in the
     * container.
     */
    public short returnItemSlot = -1;

    @Nullable
    public transient ItemStack returnItemStack;

    /**
     * Default used unless changed directly; init does not set this value, maxRangeMeters or
     * steeringStrength.
     */
    public float outboundSeconds = 0.55F;

    public float returnSpeedMultiplier = 1.1F;

    public float maxLifetimeSeconds = 4.0F;

    public float catchRadius = 1.25F;

    public float maxReturnSpeed = 20.0F;
    public float maxRangeMeters = 0.0F;

    public float steeringStrength = 12.0F;

    @Nullable
    public transient Vector3d startPosition;

    public float ageSeconds = 0.0F;

    public boolean returning = false;
    /**
     * Starts at -1 and is reset to -1 by each init call.
     */
    public float returnSpeed = -1.0F;

    public int returnImpactDamage = 0;

    @Nullable
    public transient Ref<EntityStore> hitEntity;

    /**
     * Null on a freshly constructed component until init gives it a new empty set; the returning
     * set behaves the same way.
     */
    @Nullable
    public transient Set<Ref<EntityStore>> hitEntitiesOutbound;

    @Nullable
    public transient Set<Ref<EntityStore>> hitEntitiesReturning;

    @Nullable
    private static volatile ComponentType<EntityStore, LightsaberThrowReturnComponent> TYPE;

    @Nonnull
    public LightsaberThrowReturnComponent init(@Nonnull Ref<EntityStore> thrower, int returnImpactDamage, float returnSpeedMultiplier, float maxLifetimeSeconds, float catchRadius, float maxReturnSpeed, @Nullable ItemContainer returnItemContainer, short returnItemSlot, @Nullable ItemStack returnItemStack) {
        this.thrower = thrower;
        this.returnImpactDamage = returnImpactDamage;
        this.returnSpeedMultiplier = returnSpeedMultiplier;
        this.maxLifetimeSeconds = maxLifetimeSeconds;
        this.catchRadius = catchRadius;
        this.maxReturnSpeed = maxReturnSpeed;
        this.returnItemContainer = returnItemContainer;
        this.returnItemSlot = returnItemSlot;
        this.returnItemStack = returnItemStack;
        this.startPosition = null;
        this.ageSeconds = 0.0F;
        this.returning = false;
        this.returnSpeed = -1.0F;
        this.hitEntity = null;
        this.hitEntitiesOutbound = new HashSet<>();
        this.hitEntitiesReturning = new HashSet<>();
        return this;
    }

    public static void register(@Nonnull ComponentRegistryProxy<EntityStore> registry) {
        // A second call keeps the first registered type instead of registering the class again.
        if (TYPE != null) {
            return;
        }
        TYPE = registry.registerComponent(LightsaberThrowReturnComponent.class, LightsaberThrowReturnComponent::new);
    }

    @Nonnull
    public static ComponentType<EntityStore, LightsaberThrowReturnComponent> getComponentType() {
        ComponentType<EntityStore, LightsaberThrowReturnComponent> t = TYPE;
        if (t == null) {
            // Reading the type before register has run is treated as a setup error instead of
            // returning null.
            throw new IllegalStateException("LightsaberThrowReturnComponent not registered yet");
        }
        return t;
    }

    public void restoreItemIfAny(@Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Ref<EntityStore> thrower = this.thrower;
        // With no valid thrower there is nobody to give the item to, so the fields are left as
        // they are.
        if (thrower == null || !thrower.isValid()) {
            return;
        }

        ItemContainer container = this.returnItemContainer;
        ItemStack itemStack = this.returnItemStack;
        if (container == null || ItemStack.isEmpty(itemStack)) {
            return;
        }

        short slot = this.returnItemSlot;
        if (slot >= 0) {
            // Example: slot 3 asks addOrDropItemStack to use slot 3 of the container, while -1
            // takes the overload without a slot.
            SimpleItemContainer.addOrDropItemStack(commandBuffer, thrower, container, slot, itemStack);
        } else {
            SimpleItemContainer.addOrDropItemStack(commandBuffer, thrower, container, itemStack);
        }

        // Clearing the item, container and slot makes later calls return early, so one throw never
        // yields the item twice.
        this.returnItemContainer = null;
        this.returnItemStack = null;
        this.returnItemSlot = -1;
    }

    @Override
    @Nonnull
    public Component<EntityStore> clone() {
        LightsaberThrowReturnComponent c = new LightsaberThrowReturnComponent();
        c.thrower = this.thrower;
        c.returnItemContainer = this.returnItemContainer;
        c.returnItemSlot = this.returnItemSlot;
        c.returnItemStack = this.returnItemStack;
        c.outboundSeconds = this.outboundSeconds;
        c.returnSpeedMultiplier = this.returnSpeedMultiplier;
        c.maxLifetimeSeconds = this.maxLifetimeSeconds;
        c.catchRadius = this.catchRadius;
        c.maxReturnSpeed = this.maxReturnSpeed;
        c.maxRangeMeters = this.maxRangeMeters;
        c.steeringStrength = this.steeringStrength;
        // The start position and both hit sets are copied into new objects; the thrower,
        // container, item stack and hit entity stay shared with the original.
        c.startPosition = this.startPosition != null ? new Vector3d(this.startPosition) : null;
        c.ageSeconds = this.ageSeconds;
        c.returning = this.returning;
        c.returnSpeed = this.returnSpeed;
        c.returnImpactDamage = this.returnImpactDamage;
        c.hitEntity = this.hitEntity;
        c.hitEntitiesOutbound = this.hitEntitiesOutbound != null ? new HashSet<>(this.hitEntitiesOutbound) : null;
        c.hitEntitiesReturning = this.hitEntitiesReturning != null ? new HashSet<>(this.hitEntitiesReturning) : null;
        return c;
    }
}
