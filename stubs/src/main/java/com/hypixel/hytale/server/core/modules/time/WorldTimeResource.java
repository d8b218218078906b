// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.time;

import com.hypixel.hytale.component.Resource;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.time.Duration;
import java.time.Instant;
import javax.annotation.Nonnull;

/**
 * The in-game time of a world as an Instant (the day part is the time of day). It advances by each tick's dt
 * times the game-seconds-per-real-second rate (default 72: a 20-minute day), starting at day 0, 08:00.
 */
public class WorldTimeResource implements Resource<EntityStore> {
    private static final ResourceType<EntityStore, WorldTimeResource> TYPE =
            EntityStore.REGISTRY.registerResource(WorldTimeResource.class, WorldTimeResource::new);

    private Instant gameTime = Instant.EPOCH.plus(Duration.ofHours(8));
    private double rate = 72.0;

    @Nonnull
    public static ResourceType<EntityStore, WorldTimeResource> getResourceType() {
        return TYPE;
    }

    @Nonnull
    public Instant getGameTime() {
        return this.gameTime;
    }

    public void setGameTime(@Nonnull Instant gameTime) {
        this.gameTime = gameTime;
    }

    public double getRate() {
        return this.rate;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public void advance(float dt) {
        this.gameTime = this.gameTime.plus(Duration.ofNanos((long) (dt * this.rate * 1_000_000_000L)));
    }
}
