// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.time;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/** Advances TimeResource and WorldTimeResource at the start of every entity-store tick (registered by EntityStore). */
public final class TimeSystems {
    private TimeSystems() {
    }

    public static void register(@Nonnull ComponentRegistry<EntityStore> registry) {
        registry.registerSystem(new Advance());
    }

    public static final class Advance extends TickingSystem<EntityStore> {
        @Override
        public void tick(float dt, @Nonnull Store<EntityStore> store) {
            store.getResource(TimeResource.getResourceType()).advance(dt);
            store.getResource(WorldTimeResource.getResourceType()).advance(dt);
        }
    }
}
