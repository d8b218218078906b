package de.minonix.orbisgalactic.util;

import com.hypixel.hytale.protocol.ColorLight;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class ModelHelper {
    private ModelHelper() {
    }

    /**
     * A copy of the base model with the given model, texture and light; a blank or null value keeps the base's.
     */
    @Nonnull
    public static Model overrideModelAndTexture(
            @Nonnull Model base,
            @Nullable String modelPath,
            @Nullable String texturePath,
            @Nullable ColorLight light
    ) {
        return new Model(
                base.getModelAssetId(),
                base.getScale(),
                isBlank(modelPath) ? base.getModel() : modelPath,
                isBlank(texturePath) ? base.getTexture() : texturePath,
                light == null ? base.getLight() : light
        );
    }

    private static boolean isBlank(@Nullable String value) {
        return value == null || value.isBlank();
    }
}
