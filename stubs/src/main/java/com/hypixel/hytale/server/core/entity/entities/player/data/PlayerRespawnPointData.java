// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.entity.entities.player.data;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import org.joml.Vector3d;

/** A respawn point a player set in a world (e.g. with a bed). */
public class PlayerRespawnPointData {
    @Nullable
    private final Vector3d respawnPosition;
    @Nullable
    private final String name;

    public PlayerRespawnPointData(@Nullable Vector3d respawnPosition, @Nullable String name) {
        this.respawnPosition = respawnPosition;
        this.name = name;
    }

    @Nullable
    public Vector3d getRespawnPosition() { return respawnPosition; }

    @Nullable
    public String getName() { return name; }

    @Nonnull
    @Override
    public String toString() {
        return "RespawnPoint[" + name + " " + respawnPosition + "]";
    }
}
