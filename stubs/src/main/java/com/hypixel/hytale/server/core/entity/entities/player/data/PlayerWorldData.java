// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.entity.entities.player.data;

import javax.annotation.Nonnull;

/** What a player keeps per world: its respawn points, first one first. */
public class PlayerWorldData {
    @Nonnull
    private PlayerRespawnPointData[] respawnPoints = new PlayerRespawnPointData[0];

    @Nonnull
    public PlayerRespawnPointData[] getRespawnPoints() { return respawnPoints; }

    public void setRespawnPoints(@Nonnull PlayerRespawnPointData[] respawnPoints) { this.respawnPoints = respawnPoints; }
}
