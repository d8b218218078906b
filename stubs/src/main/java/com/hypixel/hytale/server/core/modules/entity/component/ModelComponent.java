// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The model the entity is drawn with. */
public final class ModelComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, ModelComponent> TYPE =
            EntityStore.REGISTRY.registerComponent(ModelComponent.class, () -> new ModelComponent(null));

    @Nullable
    private final Model model;

    public ModelComponent(@Nullable Model model) {
        this.model = model;
    }

    @Nonnull
    public static ComponentType<EntityStore, ModelComponent> getComponentType() {
        return TYPE;
    }

    @Nullable
    public Model getModel() {
        return model;
    }

    @Override
    public ModelComponent clone() {
        return new ModelComponent(model);
    }

    @Override
    public String toString() {
        return "ModelComponent[" + model + "]";
    }
}
