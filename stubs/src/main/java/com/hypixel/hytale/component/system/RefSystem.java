// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;

import javax.annotation.Nonnull;

/** Told when an entity matching its query enters a store (after) or leaves it (before). */
public abstract class RefSystem<ECS_TYPE> implements QuerySystem<ECS_TYPE> {
    public abstract void onEntityAdded(@Nonnull Ref<ECS_TYPE> ref, @Nonnull AddReason reason, @Nonnull Store<ECS_TYPE> store,
                                       @Nonnull CommandBuffer<ECS_TYPE> commandBuffer);

    public abstract void onEntityRemove(@Nonnull Ref<ECS_TYPE> ref, @Nonnull RemoveReason reason, @Nonnull Store<ECS_TYPE> store,
                                        @Nonnull CommandBuffer<ECS_TYPE> commandBuffer);
}
