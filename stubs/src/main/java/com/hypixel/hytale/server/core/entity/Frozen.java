// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import javax.annotation.Nonnull;

/** Marker: the entity does not move or turn on its own. */
public final class Frozen implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Frozen> TYPE = EntityStore.REGISTRY.registerComponent(Frozen.class, Frozen::new);

    @Nonnull
    public static ComponentType<EntityStore, Frozen> getComponentType() {
        return TYPE;
    }

    @Override
    public Frozen clone() {
        return new Frozen();
    }
}
