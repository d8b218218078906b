// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import javax.annotation.Nonnull;

/** Marker: the entity takes no damage. */
public final class Invulnerable implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Invulnerable> TYPE = EntityStore.REGISTRY.registerComponent(Invulnerable.class, Invulnerable::new);

    @Nonnull
    public static ComponentType<EntityStore, Invulnerable> getComponentType() {
        return TYPE;
    }

    @Override
    public Invulnerable clone() {
        return new Invulnerable();
    }
}
