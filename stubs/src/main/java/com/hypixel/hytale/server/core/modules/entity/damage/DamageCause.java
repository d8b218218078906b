// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.google.gson.JsonObject;
import com.hypixel.hytale.server.core.asset.JsonAssetMap;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A kind of damage (asset Server/DamageCause/<Id>.json; no fields are read yet). */
public class DamageCause {
    private static volatile JsonAssetMap<DamageCause> assetMap;

    /** The host's plain physical damage (asset "Physical"). */
    @Nullable
    public static final DamageCause PHYSICAL = getAssetMap().getAsset("Physical");
    /** The host's fall damage (asset "Fall"). */
    @Nullable
    public static final DamageCause FALL = getAssetMap().getAsset("Fall");

    private final String id;

    public DamageCause(@Nonnull String id) {
        this.id = id;
    }

    @Nonnull
    public static JsonAssetMap<DamageCause> getAssetMap() {
        JsonAssetMap<DamageCause> map = assetMap;
        if (map == null) {
            synchronized (DamageCause.class) {
                if (assetMap == null) assetMap = JsonAssetMap.load("DamageCause", DamageCause::fromJson);
                map = assetMap;
            }
        }
        return map;
    }

    @Nonnull
    private static DamageCause fromJson(@Nonnull String id, @Nonnull JsonObject json) {
        return new DamageCause(id);
    }

    @Nonnull
    public String getId() { return id; }

    @Override
    public String toString() {
        return "DamageCause[" + id + "]";
    }
}
