// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.builtin.instances.config;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The instance part of a world config ("Instance"): where players go when they leave the instance. */
public class InstanceWorldConfig {
    public static final BuilderCodec<InstanceWorldConfig> CODEC = BuilderCodec.builder(InstanceWorldConfig.class, InstanceWorldConfig::new)
            .addField(new KeyedCodec<>("ReturnPoint", WorldReturnPoint.CODEC), (o, v) -> o.returnPoint = v, o -> o.returnPoint)
            .build();

    @Nullable
    private WorldReturnPoint returnPoint;

    public InstanceWorldConfig() {
    }

    public InstanceWorldConfig(@Nullable WorldReturnPoint returnPoint) {
        this.returnPoint = returnPoint;
    }

    /** The world config's instance part, or null when the world is no instance. */
    @Nullable
    public static InstanceWorldConfig get(@Nonnull WorldConfig config) {
        return config.getInstance();
    }

    @Nullable
    public WorldReturnPoint getReturnPoint() {
        return this.returnPoint;
    }
}
