// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.collision.Box;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import javax.annotation.Nonnull;

/** The entity's collision box, relative to its TransformComponent position. */
public final class BoundingBox implements Component<EntityStore> {
    private static final ComponentType<EntityStore, BoundingBox> TYPE =
            EntityStore.REGISTRY.registerComponent(BoundingBox.class, () -> new BoundingBox(new Box(0, 0, 0, 0, 0, 0)));

    @Nonnull
    private Box boundingBox;

    public BoundingBox(@Nonnull Box boundingBox) {
        this.boundingBox = boundingBox;
    }

    @Nonnull
    public static ComponentType<EntityStore, BoundingBox> getComponentType() {
        return TYPE;
    }

    @Nonnull
    public Box getBoundingBox() {
        return boundingBox;
    }

    public void setBoundingBox(@Nonnull Box boundingBox) {
        this.boundingBox = boundingBox;
    }

    @Override
    public BoundingBox clone() {
        return new BoundingBox(boundingBox.clone());
    }
}
