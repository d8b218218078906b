// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.worldgen.chunk;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.builtin.hytalegenerator.plugin.HandleProvider;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.procedurallib.logic.SimplexNoise;
import com.hypixel.hytale.server.core.asset.AssetPacks;
import com.hypixel.hytale.server.core.asset.type.environment.config.Environment;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.worldgen.GeneratedBlockChunk;
import com.hypixel.hytale.server.core.universe.world.worldgen.GeneratedChunk;
import com.hypixel.hytale.server.core.universe.world.worldgen.GeneratedEntityChunk;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenTimingsCollector;

import it.unimi.dsi.fastutil.longs.Long2FloatFunction;

import java.util.concurrent.CompletableFuture;
import java.util.function.LongPredicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The host's generator, plain: Rock_Bedrock at y 0, then the structure's Under block (Rock_Stone), then SurfaceDepth (4)
 * layers of its Surface block (Soil_Dirt) up to the column's height: Height (63) plus Amplitude (0) times simplex noise at
 * (x, z) * Scale. A world structure is Server/WorldStructure/<Name>.json (no file: those defaults, flat); its
 * Environments [{"Id", "MaxHeight"}] give each column the first environment whose MaxHeight (none: any) reaches its
 * height. A block type missing from the assets leaves its layer air. Players spawn above (0, 0).
 */
public class ChunkGenerator implements IWorldGen {
    public static final int SURFACE_Y = 63;
    private final JsonObject structure;

    public ChunkGenerator() {
        this(HandleProvider.DEFAULT_WORLD_STRUCTURE);
    }

    public ChunkGenerator(@Nonnull String worldStructureName) {
        JsonObject json = AssetPacks.load("WorldStructure").get(worldStructureName);
        this.structure = json != null ? json : new JsonObject();
    }

    private double number(String key, double fallback) {
        return this.structure.has(key) ? this.structure.get(key).getAsDouble() : fallback;
    }

    private int block(String key, String fallback) {
        return BlockType.getAssetMap().getIndex(this.structure.has(key) ? this.structure.get(key).getAsString() : fallback);
    }

    /** The top block's y of column (x, z). */
    private int getHeight(int seed, int x, int z) {
        double scale = this.number("Scale", 0.01);
        return (int) Math.round(this.number("Height", SURFACE_Y) + this.number("Amplitude", 0) * SimplexNoise.INSTANCE.get(seed, 0, x * scale, z * scale));
    }

    private int environment(int height) {
        if (!this.structure.has("Environments")) return 0;
        for (JsonElement e : this.structure.getAsJsonArray("Environments")) {
            JsonObject o = e.getAsJsonObject();
            if (!o.has("MaxHeight") || height <= o.get("MaxHeight").getAsInt()) return Math.max(0, Environment.getAssetMap().getIndex(o.get("Id").getAsString()));
        }
        return 0;
    }

    @Nullable
    @Override
    public WorldGenTimingsCollector getTimings() {
        return null;
    }

    @Nonnull
    @Override
    public Transform[] getSpawnPoints(int seed) {
        return new Transform[]{new Transform(0.5, this.getHeight(seed, 0, 0) + 1, 0.5, 0.0f, 0.0f, 0.0f)};
    }

    @Nonnull
    @Override
    public CompletableFuture<GeneratedChunk> generate(int seed, long index, int cx, int cz, LongPredicate stillNeeded, Long2FloatFunction sectionPriority) {
        GeneratedBlockChunk blocks = new GeneratedBlockChunk(index, cx, cz);
        int bedrock = BlockType.getAssetMap().getIndex("Rock_Bedrock");
        int stone = this.block("Under", "Rock_Stone");
        int dirt = this.block("Surface", "Soil_Dirt");
        int depth = (int) this.number("SurfaceDepth", 4);
        for (int x = 0; x < 32; x++) {
            for (int z = 0; z < 32; z++) {
                int height = this.getHeight(seed, (cx << 5) + x, (cz << 5) + z);
                blocks.setEnvironmentColumn(x, z, this.environment(height));
                for (int y = 0; y <= height; y++) {
                    int id = y == 0 ? bedrock : y <= height - depth ? stone : dirt;
                    if (id > 0) blocks.setBlock(x, y, z, id, 0, 0);
                }
            }
        }
        return CompletableFuture.completedFuture(new GeneratedChunk(blocks, new GeneratedEntityChunk(), GeneratedChunk.makeSections()));
    }
}
