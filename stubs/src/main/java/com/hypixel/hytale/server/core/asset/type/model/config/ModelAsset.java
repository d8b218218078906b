// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.asset.type.model.config;

import com.google.gson.JsonObject;
import com.hypixel.hytale.server.core.asset.JsonAssetMap;
import com.hypixel.hytale.server.core.asset.JsonFields;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A model asset, from Server/ModelAsset/<Id>.json: Model (.blockymodel path), Texture (.png path). */
public class ModelAsset {
    private static JsonAssetMap<ModelAsset> assetMap;

    private final String id;
    @Nullable
    private final String model;
    @Nullable
    private final String texture;

    public ModelAsset(@Nonnull String id, @Nonnull JsonObject json) {
        this.id = id;
        this.model = JsonFields.string(json, "Model");
        this.texture = JsonFields.string(json, "Texture");
    }

    @Nonnull
    public static synchronized JsonAssetMap<ModelAsset> getAssetMap() {
        if (assetMap == null) assetMap = JsonAssetMap.load("ModelAsset", ModelAsset::new);
        return assetMap;
    }

    @Nonnull
    public String getId() {
        return id;
    }

    @Nullable
    public String getModel() {
        return model;
    }

    @Nullable
    public String getTexture() {
        return texture;
    }
}
