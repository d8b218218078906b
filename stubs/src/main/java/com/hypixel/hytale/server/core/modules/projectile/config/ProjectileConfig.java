// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.projectile.config;

import com.google.gson.JsonObject;
import com.hypixel.hytale.server.core.asset.JsonAssetMap;
import com.hypixel.hytale.server.core.asset.JsonFields;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.asset.type.model.config.ModelAsset;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * How a projectile flies (asset Server/ProjectileConfig/<Id>.json): "Model" (a ModelAsset id), "LaunchForce"
 * (speed in blocks/s), "Gravity" (blocks/s^2), "HitboxRadius" (half the edge of its box), "Lifetime" (seconds, 0 = no
 * limit) and "Damage" (dealt on an entity hit when no ImpactConsumer is installed).
 */
public class ProjectileConfig {
    private static volatile JsonAssetMap<ProjectileConfig> assetMap;

    private final String id;
    @Nullable
    private final String modelAssetId;
    private final double launchForce;
    private final double gravity;
    private final double hitboxRadius;
    private final double lifetime;
    private final float damage;
    @Nullable
    private volatile Model model;

    public ProjectileConfig(@Nonnull String id, @Nullable String modelAssetId, double launchForce, double gravity,
                            double hitboxRadius, double lifetime, float damage) {
        this.id = id;
        this.modelAssetId = modelAssetId;
        this.launchForce = launchForce;
        this.gravity = gravity;
        this.hitboxRadius = hitboxRadius;
        this.lifetime = lifetime;
        this.damage = damage;
    }

    @Nonnull
    public static JsonAssetMap<ProjectileConfig> getAssetMap() {
        JsonAssetMap<ProjectileConfig> map = assetMap;
        if (map == null) {
            synchronized (ProjectileConfig.class) {
                if (assetMap == null) assetMap = JsonAssetMap.load("ProjectileConfig", ProjectileConfig::fromJson);
                map = assetMap;
            }
        }
        return map;
    }

    @Nonnull
    private static ProjectileConfig fromJson(@Nonnull String id, @Nonnull JsonObject json) {
        return new ProjectileConfig(id, JsonFields.string(json, "Model"), JsonFields.number(json, "LaunchForce", 30.0),
                JsonFields.number(json, "Gravity", 0.0), JsonFields.number(json, "HitboxRadius", 0.125),
                JsonFields.number(json, "Lifetime", 10.0), (float) JsonFields.number(json, "Damage", 0.0));
    }

    @Nonnull
    public String getId() { return id; }

    /** The projectile's model (unit scale) from its ModelAsset, or null if the config names none that exists. */
    @Nullable
    public Model getModel() {
        Model m = model;
        if (m == null && modelAssetId != null) {
            ModelAsset asset = ModelAsset.getAssetMap().getAsset(modelAssetId);
            if (asset != null) model = m = Model.createUnitScaleModel(asset);
        }
        return m;
    }

    @Nullable
    public String getModelAssetId() { return modelAssetId; }

    public double getLaunchForce() { return launchForce; }

    public double getGravity() { return gravity; }

    public double getHitboxRadius() { return hitboxRadius; }

    public double getLifetime() { return lifetime; }

    public float getDamage() { return damage; }

    @Override
    public String toString() {
        return "ProjectileConfig[" + id + "]";
    }
}
