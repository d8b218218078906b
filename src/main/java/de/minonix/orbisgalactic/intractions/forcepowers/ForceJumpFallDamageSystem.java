/*
 * Cancels every damage event caused by a fall for entities holding ForceJumpFallImmunityComponent,
 * and leaves all other causes unchanged.
 */
package de.minonix.orbisgalactic.intractions.forcepowers;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Cancels fall damage for entities that a force jump made immune (ForceJumpFallImmunityComponent).
 */
public final class ForceJumpFallDamageSystem extends DamageEventSystem {
    /**
     * Only entities with the immunity component reach handle, so entities without it take normal
     * fall damage.
     */
    private static final Query<EntityStore> QUERY = Archetype.of(ForceJumpFallImmunityComponent.getComponentType());

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return QUERY;
    }

    @Nullable
    @Override
    public SystemGroup<EntityStore> getGroup() {
        // The system runs in the filter damage group, where it can set the cancel flag on the
        // Damage event.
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
        // The component is not removed here, so every fall is cancelled for as long as the
        // component stays on the entity.
        if (damage.getCause() == DamageCause.FALL) {
            damage.setCancelled(true);
        }
    }
}
