// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.asset.type.soundevent.config;

import com.google.gson.JsonObject;
import com.hypixel.hytale.server.core.asset.JsonAssetMap;

import javax.annotation.Nonnull;

/** A sound event, from Server/SoundEvent/<Id>.json (no fields are read: sounds are played by index). */
public class SoundEvent {
    private static JsonAssetMap<SoundEvent> assetMap;

    private final String id;

    public SoundEvent(@Nonnull String id, @Nonnull JsonObject json) {
        this.id = id;
    }

    @Nonnull
    public static synchronized JsonAssetMap<SoundEvent> getAssetMap() {
        if (assetMap == null) assetMap = JsonAssetMap.load("SoundEvent", SoundEvent::new);
        return assetMap;
    }

    @Nonnull
    public String getId() {
        return id;
    }
}
