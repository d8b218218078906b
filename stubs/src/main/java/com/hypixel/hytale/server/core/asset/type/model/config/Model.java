// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.asset.type.model.config;

import com.hypixel.hytale.protocol.ColorLight;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A model as an entity shows it: its ModelAsset's id, a scale, the model and texture paths and an optional light. */
public class Model {
    private final String modelAssetId;
    private final float scale;
    @Nullable
    private final String model;
    @Nullable
    private final String texture;
    @Nullable
    private final ColorLight light;

    public Model(@Nonnull String modelAssetId, float scale, @Nullable String model, @Nullable String texture, @Nullable ColorLight light) {
        this.modelAssetId = modelAssetId;
        this.scale = scale;
        this.model = model;
        this.texture = texture;
        this.light = light;
    }

    @Nonnull
    public static Model createUnitScaleModel(@Nonnull ModelAsset asset) {
        return createStaticScaledModel(asset, 1.0f);
    }

    @Nonnull
    public static Model createStaticScaledModel(@Nonnull ModelAsset asset, float scale) {
        return new Model(asset.getId(), scale, asset.getModel(), asset.getTexture(), null);
    }

    @Nonnull
    public String getModelAssetId() {
        return modelAssetId;
    }

    public float getScale() {
        return scale;
    }

    @Nullable
    public String getModel() {
        return model;
    }

    @Nullable
    public String getTexture() {
        return texture;
    }

    @Nullable
    public ColorLight getLight() {
        return light;
    }

    /** What an entity saves of its model. */
    @Nonnull
    public ModelReference toReference() {
        return new ModelReference(modelAssetId, scale);
    }

    /** A saved model: the ModelAsset id and scale. */
    public record ModelReference(@Nonnull String modelAssetId, float scale) {
        /** The model again, or null when its asset is gone. */
        @Nullable
        public Model toModel() {
            ModelAsset asset = ModelAsset.getAssetMap().getAsset(modelAssetId);
            return asset == null ? null : createStaticScaledModel(asset, scale);
        }
    }

    @Override
    public String toString() {
        return "Model{" + modelAssetId + ", scale=" + scale + ", model=" + model + ", texture=" + texture + "}";
    }
}
