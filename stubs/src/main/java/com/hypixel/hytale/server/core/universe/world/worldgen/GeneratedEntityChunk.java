// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.universe.world.worldgen;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/** The entities a generator made for one chunk column (each with a TransformComponent in world coordinates). */
public class GeneratedEntityChunk {
    private final List<Holder<EntityStore>> entities = new ArrayList<>();

    public void addEntity(@Nonnull Holder<EntityStore> holder) {
        this.entities.add(holder);
    }

    @Nonnull
    public List<Holder<EntityStore>> getEntities() {
        return this.entities;
    }
}
