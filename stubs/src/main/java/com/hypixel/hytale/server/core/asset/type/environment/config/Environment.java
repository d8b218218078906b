// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.asset.type.environment.config;

import com.google.gson.JsonObject;
import com.hypixel.hytale.server.core.asset.AssetPacks;
import com.hypixel.hytale.server.core.asset.JsonAssetMap;

import javax.annotation.Nonnull;

/** A world environment, from Server/Environment/<Id>.json (chunks store it by index, 0 being "Default"; no fields are read). */
public class Environment {
    private static JsonAssetMap<Environment> assetMap;

    private final String id;

    public Environment(@Nonnull String id, @Nonnull JsonObject json) {
        this.id = id;
    }

    @Nonnull
    public static synchronized JsonAssetMap<Environment> getAssetMap() {
        if (assetMap == null) {
            // Index 0 is the default environment ("Default"), which a chunk column holds until a generator sets another.
            JsonAssetMap<Environment> map = new JsonAssetMap<>();
            map.add("Default", new Environment("Default", new JsonObject()));
            AssetPacks.load("Environment").forEach((id, json) -> map.add(id, new Environment(id, json)));
            assetMap = map;
        }
        return assetMap;
    }

    @Nonnull
    public String getId() {
        return id;
    }
}
