// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A player has connected and is about to join {@code world}. */
public class PlayerConnectEvent {
    private final PlayerRef playerRef;
    @Nullable
    private final World world;

    public PlayerConnectEvent(@Nonnull PlayerRef playerRef, @Nullable World world) {
        this.playerRef = playerRef;
        this.world = world;
    }

    @Nonnull
    public PlayerRef getPlayerRef() {
        return this.playerRef;
    }

    @Nullable
    public World getWorld() {
        return this.world;
    }
}
