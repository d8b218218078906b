// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.entity.entities.player.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.annotation.Nonnull;

/** A player's saved data; per-world data by world name. */
public class PlayerConfigData {
    private final Map<String, PlayerWorldData> perWorldData = new ConcurrentHashMap<>();

    @Nonnull
    public Map<String, PlayerWorldData> getPerWorldData() { return perWorldData; }

    @Nonnull
    public PlayerWorldData getPerWorldData(@Nonnull String worldName) {
        return perWorldData.computeIfAbsent(worldName, n -> new PlayerWorldData());
    }
}
