/*
 * Removes a fall-immunity marker from an entity once its expiry time has passed, or once the
 * entity has left the ground and then landed again. Each tick looks at entities holding both the
 * immunity component and movement states. It first compares the expiry with the world clock. It
 * then runs a two-phase check: it waits until the entity is seen airborne and records that on the
 * component, and removes the component on a later grounded tick. Removals are queued through the
 * command buffer rather than made on the store directly.
 */
package de.minonix.orbisgalactic.intractions.forcepowers;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.protocol.MovementStates;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.modules.time.TimeResource;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.time.Instant;

import javax.annotation.Nonnull;

public final class ForceJumpFallImmunityCleanupSystem extends EntityTickingSystem<EntityStore> {
    private static final Query<EntityStore> QUERY = Archetype.of(new ComponentType[]{
            ForceJumpFallImmunityComponent.getComponentType(),
            MovementStatesComponent.getComponentType()
    });

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return QUERY;
    }

    @Override
    public void tick(
            float dt,
            int index,
            @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer
    ) {
        ForceJumpFallImmunityComponent immunity = archetypeChunk.getComponent(index, ForceJumpFallImmunityComponent.getComponentType());
        MovementStatesComponent movementStatesComponent = archetypeChunk.getComponent(index, MovementStatesComponent.getComponentType());
        if (immunity == null || movementStatesComponent == null) {
            return;
        }

        Ref<EntityStore> entityRef = archetypeChunk.getReferenceTo(index);
        Instant expiresAt = immunity.getExpiresAt();
        Instant now = store.getResource(TimeResource.getResourceType()).getNow();
        // A null expiry means no time limit, so only landing clears the marker. isAfter is strict,
        // so a tick whose time equals the expiry still keeps it.
        if (expiresAt != null && now.isAfter(expiresAt)) {
            commandBuffer.removeComponent(entityRef, ForceJumpFallImmunityComponent.getComponentType());
            return;
        }

        MovementStates movementStates = movementStatesComponent.getMovementStates();
        if (movementStates == null) {
            return;
        }

        // The cast can happen while standing, so the landing check must wait for an airborne tick
        // first. Example: grounded tick keeps the flag false, airborne tick sets it, further
        // airborne ticks do nothing, and the next grounded tick removes the component.
        if (!immunity.isAirborneSinceCast()) {
            if (!movementStates.onGround) {
                immunity.setAirborneSinceCast(true);
            }
            return;
        }

        if (movementStates.onGround) {
            commandBuffer.removeComponent(entityRef, ForceJumpFallImmunityComponent.getComponentType());
        }
    }

    @Override
    public boolean isParallel(int archetypeChunkSize, int taskCount) {
        // Returning false keeps every chunk on a single task instead of splitting it across tasks.
        return false;
    }
}
