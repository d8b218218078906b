/*
 * Every tick, for each entity whose BossFightComponent names both a fight id and an instance id,
 * looks up or restores that fight instance through the manager and advances it by dt. Entities
 * whose ids are missing or were cleared, for example by the death system, are skipped. If the
 * manager cannot resolve an instance, that boss simply does not advance this tick. Chunks are
 * processed serially.
 */
package de.minonix.orbisgalactic.bossfight.systems;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.minonix.orbisgalactic.bossfight.BossFightComponent;
import de.minonix.orbisgalactic.bossfight.BossFightManager;
import de.minonix.orbisgalactic.bossfight.runtime.BossFightInstance;

import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Ticks every active BossFightInstance through its boss entity, restoring the
 * instance from the boss component when needed.
 */
public final class BossFightTickSystem extends EntityTickingSystem<EntityStore> {

    private static final Query<EntityStore> QUERY = Archetype.of(
            BossFightComponent.getComponentType()
    );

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
        BossFightComponent c = archetypeChunk.getComponent(index, BossFightComponent.getComponentType());
        if (c == null) return;

        UUID instanceId = c.getInstanceId();
        String fightId  = c.getFightId();
        // Both ids are required here, unlike the damage path, which falls back to a lookup by boss
        // reference when the instance id is missing.
        if (instanceId == null || fightId == null || fightId.isBlank()) return;

        BossFightManager mgr = BossFightManager.get();
        Ref<EntityStore> bossRef = archetypeChunk.getReferenceTo(index);
        // Restoring from the fight id, instance id and boss ref lets a fight resume when the
        // manager no longer holds the instance but the component still names it.
        BossFightInstance instance = mgr.getOrRestoreInstance(fightId, instanceId, bossRef, store, commandBuffer);
        // A failed lookup or restore skips only this tick. The next tick tries again, because the
        // component is left unchanged.
        if (instance == null) return;

        mgr.tick(instance, store, commandBuffer, dt);
    }

    @Override
    public boolean isParallel(int archetypeChunkSize, int taskCount) {
        // Runs serially, like the death system, so fight ticks and stops on the shared manager
        // never run concurrently from these systems.
        return false;
    }
}
