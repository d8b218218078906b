// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.modules.entity.component.Invulnerable;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class DamageSystems {
    private DamageSystems() {
    }

    /**
     * Runs the damage on the entity now, group by group (see DamageModule). With a CommandBuffer whose entity is
     * still queued for adding, it runs once the entity is added.
     */
    public static void executeDamage(@Nonnull Ref<EntityStore> ref, @Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Damage damage) {
        DamageModule module = DamageModule.get();
        if (accessor instanceof CommandBuffer<EntityStore> cb && !ref.isValid()) {
            cb.run(store -> run(store, ref, damage, module));
            return;
        }
        Store<EntityStore> store = accessor instanceof CommandBuffer<EntityStore> cb ? cb.getStore() : ref.getStore();
        run(store, ref, damage, module);
    }

    private static void run(Store<EntityStore> store, Ref<EntityStore> ref, Damage damage, DamageModule module) {
        if (!ref.isValid()) return;
        store.invoke((SystemGroup<EntityStore>) null, ref, damage);
        store.invoke(module.getFilterDamageGroup(), ref, damage);
        store.invoke(module.getApplyDamageGroup(), ref, damage);
        store.invoke(module.getInspectDamageGroup(), ref, damage);
    }

    /** Filter: an Invulnerable entity takes no damage. */
    public static final class FilterInvulnerable extends DamageEventSystem {
        @Nullable
        @Override
        public Query<EntityStore> getQuery() { return Invulnerable.getComponentType(); }

        @Nullable
        @Override
        public SystemGroup<EntityStore> getGroup() { return DamageModule.get().getFilterDamageGroup(); }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Damage damage) {
            damage.setCancelled(true);
        }
    }

    /** Subtracts the damage from Health and adds a DeathComponent when it reaches 0 (once). */
    public static final class ApplyDamage extends DamageEventSystem {
        @Nullable
        @Override
        public Query<EntityStore> getQuery() { return EntityStatMap.getComponentType(); }

        @Nullable
        @Override
        public SystemGroup<EntityStore> getGroup() { return DamageModule.get().getApplyDamageGroup(); }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Damage damage) {
            Ref<EntityStore> ref = chunk.getReferenceTo(index);
            if (damage.isCancelled() || chunk.getArchetype().contains(DeathComponent.getComponentType())) return;
            EntityStatMap stats = chunk.getComponent(index, EntityStatMap.getComponentType());
            int health = DefaultEntityStatTypes.getHealth();
            EntityStatValue value = stats == null ? null : stats.get(health);
            if (value == null) return;
            float left = stats.subtractStatValue(health, Math.max(0f, damage.getAmount()));
            if (left <= value.getMin()) {
                commandBuffer.addComponent(ref, DeathComponent.getComponentType(), new DeathComponent(damage));
            }
        }
    }

    /** Each tick: an entity whose Health was brought to its minimum some other way (e.g. set to 0) dies too. */
    public static final class DeathCheck extends EntityTickingSystem<EntityStore> {
        private final Query<EntityStore> query = Query.and(EntityStatMap.getComponentType(), Query.not(DeathComponent.getComponentType()));

        @Nullable
        @Override
        public Query<EntityStore> getQuery() { return query; }

        @Override
        public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                         @Nonnull CommandBuffer<EntityStore> commandBuffer) {
            EntityStatMap stats = chunk.getComponent(index, EntityStatMap.getComponentType());
            EntityStatValue health = stats == null ? null : stats.get(DefaultEntityStatTypes.getHealth());
            if (health != null && health.get() <= health.getMin()) {
                commandBuffer.ensureComponent(chunk.getReferenceTo(index), DeathComponent.getComponentType());
            }
        }
    }

    /** Each tick: a dead NPC is removed from its world CORPSE_SECONDS after its death (players stay). */
    public static final class RemoveDeadNpcs extends EntityTickingSystem<EntityStore> {
        public static final float CORPSE_SECONDS = 1f;
        private final Query<EntityStore> query = Query.and(DeathComponent.getComponentType(), NPCEntity.getComponentType());

        @Nullable
        @Override
        public Query<EntityStore> getQuery() { return query; }

        @Override
        public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                         @Nonnull CommandBuffer<EntityStore> commandBuffer) {
            DeathComponent death = chunk.getComponent(index, DeathComponent.getComponentType());
            if (death != null && (death.timeDead += dt) >= CORPSE_SECONDS) commandBuffer.removeEntity(chunk.getReferenceTo(index), RemoveReason.REMOVE);
        }
    }
}
