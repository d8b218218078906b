// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.builtin.hytalegenerator.plugin.HandleProvider;
import com.hypixel.hytale.builtin.instances.config.InstanceWorldConfig;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.universe.world.spawn.ISpawnProvider;
import com.hypixel.hytale.server.core.universe.world.worldgen.provider.IWorldGenProvider;

import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nullable;

/** A world's settings, kept in its folder's config.json: seed, generator, spawn provider, instance settings, rules (unset: host defaults). */
public class WorldConfig {
    public static final BuilderCodec<WorldConfig> CODEC = BuilderCodec.builder(WorldConfig.class, WorldConfig::new)
            .addField(new KeyedCodec<>("Seed", Codec.LONG), (o, v) -> o.seed = v, o -> o.seed)
            .addField(new KeyedCodec<>("WorldGen", IWorldGenProvider.CODEC), (o, v) -> o.worldGenProvider = v, o -> o.worldGenProvider)
            .addField(new KeyedCodec<>("SpawnProvider", ISpawnProvider.CODEC), (o, v) -> o.spawnProvider = v, o -> o.spawnProvider)
            .addField(new KeyedCodec<>("Instance", InstanceWorldConfig.CODEC), (o, v) -> o.instance = v, o -> o.instance)
            .addField(new KeyedCodec<>("IsPvpEnabled", Codec.BOOLEAN), (o, v) -> o.pvpEnabled = v, o -> o.pvpEnabled)
            .addField(new KeyedCodec<>("IsFallDamageEnabled", Codec.BOOLEAN), (o, v) -> o.fallDamageEnabled = v, o -> o.fallDamageEnabled)
            .addField(new KeyedCodec<>("GameMode", Codec.STRING), (o, v) -> o.gameMode = v, o -> o.gameMode)
            .build();

    // A new world draws its seed; config.json keeps it from then on.
    private long seed = ThreadLocalRandom.current().nextLong();
    @Nullable
    private IWorldGenProvider worldGenProvider = new HandleProvider();
    @Nullable
    private ISpawnProvider spawnProvider;
    @Nullable
    private InstanceWorldConfig instance;
    private volatile boolean changed;
    @Nullable
    private Boolean pvpEnabled;
    @Nullable
    private Boolean fallDamageEnabled;
    @Nullable
    private String gameMode;

    public long getSeed() {
        return this.seed;
    }

    @Nullable
    public IWorldGenProvider getWorldGenProvider() {
        return this.worldGenProvider;
    }

    public void setWorldGenProvider(@Nullable IWorldGenProvider worldGenProvider) {
        this.worldGenProvider = worldGenProvider;
    }

    @Nullable
    public ISpawnProvider getSpawnProvider() {
        return this.spawnProvider;
    }

    public void setSpawnProvider(@Nullable ISpawnProvider spawnProvider) {
        this.spawnProvider = spawnProvider;
    }

    @Nullable
    public InstanceWorldConfig getInstance() {
        return this.instance;
    }

    /** Marks the config to be saved (its world saves it on its next tick). */
    public void markChanged() {
        this.changed = true;
    }

    /** Whether it changed since the last call. */
    public boolean consumeChanged() {
        boolean was = this.changed;
        this.changed = false;
        return was;
    }
}
