// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import javax.annotation.Nonnull;

/** How large the entity's model is drawn (1 = as modelled). */
public final class EntityScaleComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, EntityScaleComponent> TYPE =
            EntityStore.REGISTRY.registerComponent(EntityScaleComponent.class, EntityScaleComponent::new);

    private float scale;

    public EntityScaleComponent() {
        this(1.0f);
    }

    public EntityScaleComponent(float scale) {
        this.scale = scale;
    }

    @Nonnull
    public static ComponentType<EntityStore, EntityScaleComponent> getComponentType() {
        return TYPE;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    @Override
    public EntityScaleComponent clone() {
        return new EntityScaleComponent(scale);
    }
}
