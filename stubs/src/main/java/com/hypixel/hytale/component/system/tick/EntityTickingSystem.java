// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.component.system.tick;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.QuerySystem;

import javax.annotation.Nonnull;

/** Runs on every Store.tick for each entity its query matches, in dependency order. */
public abstract class EntityTickingSystem<ECS_TYPE> implements QuerySystem<ECS_TYPE> {
    public abstract void tick(float dt, int index, @Nonnull ArchetypeChunk<ECS_TYPE> archetypeChunk, @Nonnull Store<ECS_TYPE> store,
                              @Nonnull CommandBuffer<ECS_TYPE> commandBuffer);

    /** The stand-in always ticks on the store's thread; kept because systems override it. */
    public boolean isParallel(int archetypeChunkSize, int taskCount) {
        return false;
    }
}
