// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.google.gson.JsonObject;
import com.hypixel.hytale.server.core.asset.JsonAssetMap;
import com.hypixel.hytale.server.core.asset.JsonFields;

import javax.annotation.Nonnull;

/** An item quality, from Server/ItemQuality/<Id>.json: HiddenFromSearch. */
public class ItemQuality {
    private static JsonAssetMap<ItemQuality> assetMap;

    private final String id;
    private final boolean hiddenFromSearch;

    public ItemQuality(@Nonnull String id, @Nonnull JsonObject json) {
        this.id = id;
        this.hiddenFromSearch = JsonFields.bool(json, "HiddenFromSearch", false);
    }

    @Nonnull
    public static synchronized JsonAssetMap<ItemQuality> getAssetMap() {
        if (assetMap == null) assetMap = JsonAssetMap.load("ItemQuality", ItemQuality::new);
        return assetMap;
    }

    @Nonnull
    public String getId() {
        return id;
    }

    public boolean isHiddenFromSearch() {
        return hiddenFromSearch;
    }
}
