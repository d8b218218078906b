// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;

import javax.annotation.Nonnull;

/** Handles events of one type dispatched on an entity (Store.invoke); index is the entity in the chunk. */
public abstract class EntityEventSystem<ECS_TYPE, EventType> implements QuerySystem<ECS_TYPE> {
    private final Class<EventType> eventType;

    protected EntityEventSystem(@Nonnull Class<EventType> eventType) {
        this.eventType = eventType;
    }

    @Nonnull
    public Class<EventType> getEventType() {
        return this.eventType;
    }

    public abstract void handle(int index, @Nonnull ArchetypeChunk<ECS_TYPE> archetypeChunk, @Nonnull Store<ECS_TYPE> store,
                                @Nonnull CommandBuffer<ECS_TYPE> commandBuffer, @Nonnull EventType event);
}
