// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.time;

import com.hypixel.hytale.component.Resource;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.time.Duration;
import java.time.Instant;
import javax.annotation.Nonnull;

/** The simulated "now" of an entity store: starts at the wall clock when the store is made, advances by each tick's dt. */
public class TimeResource implements Resource<EntityStore> {
    private static final ResourceType<EntityStore, TimeResource> TYPE = EntityStore.REGISTRY.registerResource(TimeResource.class, TimeResource::new);

    private Instant now = Instant.now();

    @Nonnull
    public static ResourceType<EntityStore, TimeResource> getResourceType() {
        return TYPE;
    }

    @Nonnull
    public Instant getNow() {
        return this.now;
    }

    public void setNow(@Nonnull Instant now) {
        this.now = now;
    }

    public void advance(float dt) {
        this.now = this.now.plus(Duration.ofNanos((long) (dt * 1_000_000_000L)));
    }
}
