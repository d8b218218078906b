// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import javax.annotation.Nonnull;

/**
 * The damage groups of the entity registry, in the order DamageSystems runs them: ungrouped damage systems,
 * the filter group (may cancel), the apply group (DamageSystems.ApplyDamage: health and death), the inspect group.
 * DamageSystems.DeathCheck also kills, on each tick, entities whose Health was set to its minimum otherwise;
 * DamageSystems.RemoveDeadNpcs removes dead NPCs a second later.
 */
public final class DamageModule {
    private static volatile DamageModule instance;

    private final SystemGroup<EntityStore> filterDamageGroup;
    private final SystemGroup<EntityStore> applyDamageGroup;
    private final SystemGroup<EntityStore> inspectDamageGroup;

    private DamageModule() {
        filterDamageGroup = EntityStore.REGISTRY.registerSystemGroup("DamageFilter");
        applyDamageGroup = EntityStore.REGISTRY.registerSystemGroup("DamageApply");
        inspectDamageGroup = EntityStore.REGISTRY.registerSystemGroup("DamageInspect");
    }

    @Nonnull
    public static DamageModule get() {
        DamageModule m = instance;
        if (m == null) {
            synchronized (DamageModule.class) {
                if (instance == null) {
                    instance = new DamageModule();
                    EntityStore.REGISTRY.registerSystem(new DamageSystems.FilterInvulnerable());
                    EntityStore.REGISTRY.registerSystem(new DamageSystems.ApplyDamage());
                    EntityStore.REGISTRY.registerSystem(new DamageSystems.DeathCheck());
                    EntityStore.REGISTRY.registerSystem(new DamageSystems.RemoveDeadNpcs());
                }
                m = instance;
            }
        }
        return m;
    }

    @Nonnull
    public SystemGroup<EntityStore> getFilterDamageGroup() { return filterDamageGroup; }

    @Nonnull
    public SystemGroup<EntityStore> getApplyDamageGroup() { return applyDamageGroup; }

    @Nonnull
    public SystemGroup<EntityStore> getInspectDamageGroup() { return inspectDamageGroup; }
}
