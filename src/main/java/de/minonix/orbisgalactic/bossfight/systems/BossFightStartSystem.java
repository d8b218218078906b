/*
 * Handles damage events in the damage module's filter group for entities that carry both
 * BossFightComponent and EntityStatMap, and starts a boss fight when a boss with no running fight
 * takes player damage. Each event passes a chain of early returns: cancelled damage, a fight
 * already running (instance id set), a missing or blank fight id, and damage not from a player all
 * end it. Only then does BossFightManager start the fight with the boss's ref, the store and the
 * command buffer.
 */
package de.minonix.orbisgalactic.bossfight.systems;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.minonix.orbisgalactic.bossfight.BossFightComponent;
import de.minonix.orbisgalactic.bossfight.BossFightManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Starts an armed boss's fight on the first hit by a player, before that hit's damage is applied.
 */
public final class BossFightStartSystem extends DamageEventSystem {

    /**
     * Entities lacking either component never reach handle.
     */
    private static final Query<EntityStore> QUERY = Archetype.of(
            BossFightComponent.getComponentType(),
            EntityStatMap.getComponentType()
    );

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return QUERY;
    }

    @Nullable
    @Override
    public SystemGroup<EntityStore> getGroup() {
        return DamageModule.get().getFilterDamageGroup();
    }

    @Override
    public void handle(
            int index,
            @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Damage damage
    ) {
        // A hit that another filter has already cancelled must not start a fight.
        if (damage.isCancelled()) return;

        BossFightComponent c = archetypeChunk.getComponent(index, BossFightComponent.getComponentType());
        // A non-null instance id marks a fight already under way, so later hits on the same boss
        // do not start it again.
        if (c == null || c.getInstanceId() != null) return;

        String fightId = c.getFightId();
        if (fightId == null || fightId.isBlank()) return;
        // Whether the hit came from a player is decided by BossFightDamageSystem's shared helper.
        if (!BossFightDamageSystem.isPlayerDamage(damage, store)) return;

        // The boss is identified by a ref taken from its place in the chunk.
        BossFightManager.get().start(fightId, archetypeChunk.getReferenceTo(index), store, commandBuffer);
    }
}
