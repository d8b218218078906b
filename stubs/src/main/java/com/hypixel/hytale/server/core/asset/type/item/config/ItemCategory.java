// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.google.gson.JsonObject;
import com.hypixel.hytale.server.core.asset.JsonAssetMap;
import com.hypixel.hytale.server.core.asset.JsonFields;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** An item category, from Server/ItemCategory/<Id>.json: Name. */
public class ItemCategory {
    private static JsonAssetMap<ItemCategory> assetMap;

    private final String id;
    @Nullable
    private final String name;

    public ItemCategory(@Nonnull String id, @Nonnull JsonObject json) {
        this.id = id;
        this.name = JsonFields.string(json, "Name");
    }

    @Nonnull
    public static synchronized JsonAssetMap<ItemCategory> getAssetMap() {
        if (assetMap == null) assetMap = JsonAssetMap.load("ItemCategory", ItemCategory::new);
        return assetMap;
    }

    @Nonnull
    public String getId() {
        return id;
    }

    @Nullable
    public String getName() {
        return name;
    }
}
