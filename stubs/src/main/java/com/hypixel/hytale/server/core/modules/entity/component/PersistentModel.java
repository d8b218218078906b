// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The reference to the entity's model that is saved with it (ModelComponent holds the live model). */
public final class PersistentModel implements Component<EntityStore> {
    private static final ComponentType<EntityStore, PersistentModel> TYPE =
            EntityStore.REGISTRY.registerComponent(PersistentModel.class, () -> new PersistentModel(null));

    @Nullable
    private final Model.ModelReference modelReference;

    public PersistentModel(@Nullable Model.ModelReference modelReference) {
        this.modelReference = modelReference;
    }

    @Nonnull
    public static ComponentType<EntityStore, PersistentModel> getComponentType() {
        return TYPE;
    }

    @Nullable
    public Model.ModelReference getModelReference() {
        return modelReference;
    }

    @Override
    public PersistentModel clone() {
        return new PersistentModel(modelReference);
    }
}
