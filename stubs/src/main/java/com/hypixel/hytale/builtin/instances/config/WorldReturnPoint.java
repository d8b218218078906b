// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.builtin.instances.config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;

/** The world (by name) that a player leaving an instance returns to, at that world's spawn point. */
public class WorldReturnPoint {
    public static final BuilderCodec<WorldReturnPoint> CODEC = BuilderCodec.builder(WorldReturnPoint.class, WorldReturnPoint::new)
            .addField(new KeyedCodec<>("World", Codec.STRING), (o, v) -> o.world = v, o -> o.world)
            .build();

    private String world = "default";

    public WorldReturnPoint() {
    }

    public WorldReturnPoint(@Nonnull String world) {
        this.world = world;
    }

    @Nonnull
    public String getWorld() {
        return this.world;
    }
}
