// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A component that stands for the whole entity (Player, NPCs). Its reference is set when the entity enters a store
 * and cleared when it leaves, for each component type given to trackReferences (Player's is).
 */
public abstract class Entity implements Component<EntityStore> {
    @Nullable
    private volatile Ref<EntityStore> reference;

    @Nullable
    public Ref<EntityStore> getReference() {
        return reference;
    }

    public void setReference(@Nullable Ref<EntityStore> reference) {
        this.reference = reference;
    }

    /** The world whose entity store holds this entity, or null when it is in none. */
    @Nullable
    public World getWorld() {
        Ref<EntityStore> ref = reference;
        return ref == null || !ref.isValid() ? null : ref.getStore().getExternalData().getWorld();
    }

    /** Registers a system that keeps getReference() of this entity component type up to date. */
    public static void trackReferences(@Nonnull ComponentType<EntityStore, ? extends Entity> type) {
        EntityStore.REGISTRY.registerSystem(new RefSystem<EntityStore>() {
            @Override
            public Query<EntityStore> getQuery() {
                return type;
            }

            @Override
            public void onEntityAdded(@Nonnull Ref<EntityStore> ref, @Nonnull AddReason reason, @Nonnull Store<EntityStore> store,
                                      @Nonnull CommandBuffer<EntityStore> commandBuffer) {
                Entity entity = store.getComponent(ref, type);
                if (entity != null) entity.setReference(ref);
            }

            @Override
            public void onEntityRemove(@Nonnull Ref<EntityStore> ref, @Nonnull RemoveReason reason, @Nonnull Store<EntityStore> store,
                                       @Nonnull CommandBuffer<EntityStore> commandBuffer) {
                Entity entity = store.getComponent(ref, type);
                if (entity != null && entity.getReference() == ref) entity.setReference(null);
            }
        });
    }

    @Override
    public abstract Entity clone();
}
