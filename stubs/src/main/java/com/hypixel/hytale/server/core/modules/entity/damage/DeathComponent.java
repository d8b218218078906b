// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Added when an entity's health reaches 0; holds the damage that killed it. */
public final class DeathComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, DeathComponent> TYPE =
            EntityStore.REGISTRY.registerComponent(DeathComponent.class, () -> new DeathComponent(null));

    @Nullable
    private final Damage deathInfo;
    /** Seconds since the death (counted by DamageSystems.RemoveDeadNpcs). */
    float timeDead;

    public DeathComponent(@Nullable Damage deathInfo) {
        this.deathInfo = deathInfo;
    }

    @Nonnull
    public static ComponentType<EntityStore, DeathComponent> getComponentType() {
        return TYPE;
    }

    @Nullable
    public Damage getDeathInfo() {
        return deathInfo;
    }

    @Override
    public DeathComponent clone() {
        return new DeathComponent(deathInfo);
    }
}
