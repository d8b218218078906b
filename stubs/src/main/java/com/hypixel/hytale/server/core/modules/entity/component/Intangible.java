// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import javax.annotation.Nonnull;

/** Marker: other entities and projectiles pass through the entity. */
public final class Intangible implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Intangible> TYPE = EntityStore.REGISTRY.registerComponent(Intangible.class, Intangible::new);

    @Nonnull
    public static ComponentType<EntityStore, Intangible> getComponentType() {
        return TYPE;
    }

    @Override
    public Intangible clone() {
        return new Intangible();
    }
}
