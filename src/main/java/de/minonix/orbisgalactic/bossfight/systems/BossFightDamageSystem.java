/*
 * Runs on each damage event aimed at an entity that has both a BossFightComponent and an
 * EntityStatMap, inside the damage module's inspect group, and hands uncancelled damage to the
 * boss fight manager. The fight instance is resolved first from the fight id and instance id
 * stored on the component, which may restore it, and then by looking up the boss reference. If
 * neither lookup finds an instance, the event passes through untouched. A static helper also tests
 * whether a damage came from a player entity.
 */
package de.minonix.orbisgalactic.bossfight.systems;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.minonix.orbisgalactic.bossfight.BossFightComponent;
import de.minonix.orbisgalactic.bossfight.BossFightManager;
import de.minonix.orbisgalactic.bossfight.runtime.BossFightInstance;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Intercepts incoming damage to boss NPCs and forwards it to the active BossFightInstance
 * via BossFightManager.onDamage().
 */
public final class BossFightDamageSystem extends DamageEventSystem {

    /**
     * Only entities with both components match, so a boss entity without a stat map never reaches
     * handle.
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
        return DamageModule.get().getInspectDamageGroup();
    }

    @Override
    public void handle(
            int index,
            @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Damage damage
    ) {
        // Damage already cancelled by an earlier system is not forwarded, so the fight never
        // reacts to a hit that will not land.
        if (damage.isCancelled()) return;

        Ref<EntityStore> bossRef = archetypeChunk.getReferenceTo(index);
        BossFightComponent c = archetypeChunk.getComponent(index, BossFightComponent.getComponentType());
        if (c == null) return;

        String fightId = c.getFightId();
        // A missing or blank fight id means the component is not bound to any fight, so there is
        // nothing to forward to.
        if (fightId == null || fightId.isBlank()) return;

        BossFightManager mgr = BossFightManager.get();

        BossFightInstance instance = null;
        UUID instanceId = c.getInstanceId();
        if (instanceId != null) {
            // The store and command buffer are passed so the manager can rebuild the instance from
            // the component data when it is not currently held.
            instance = mgr.getOrRestoreInstance(fightId, instanceId, bossRef, store, commandBuffer);
        }
        if (instance == null) {
            // Fallback when the instance cannot be resolved from the stored instance id.
            instance = mgr.getInstanceForBoss(bossRef);
        }
        // When both lookups fail, the damage continues through the pipeline without any fight
        // logic applied.
        if (instance == null) return;

        mgr.onDamage(instance, store, commandBuffer, damage);
    }

    /**
     * Returns true only when the source is an entity whose ref is still valid and carries a
     * PlayerRef. Non-entity sources, stale refs and non-player attackers all give false.
     */
    static boolean isPlayerDamage(@Nonnull Damage damage, @Nonnull Store<EntityStore> store) {
        if (!(damage.getSource() instanceof Damage.EntitySource entitySource)) return false;
        Ref<EntityStore> sourceRef = entitySource.getRef();
        return sourceRef != null && sourceRef.isValid()
                && store.getComponent(sourceRef, PlayerRef.getComponentType()) != null;
    }
}
