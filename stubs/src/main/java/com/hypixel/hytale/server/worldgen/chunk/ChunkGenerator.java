// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.worldgen.chunk;

import com.hypixel.hytale.math.vector.Transform;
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
 * The host's generator, plain and flat: Rock_Bedrock at y 0, Rock_Stone up to y 59, Soil_Dirt up to y 63
 * (a block type missing from the assets leaves its layer air). Players spawn at (0.5, 64, 0.5).
 */
public class ChunkGenerator implements IWorldGen {
    public static final int SURFACE_Y = 63;

    @Nullable
    @Override
    public WorldGenTimingsCollector getTimings() {
        return null;
    }

    @Nonnull
    @Override
    public Transform[] getSpawnPoints(int seed) {
        return new Transform[]{new Transform(0.5, SURFACE_Y + 1, 0.5, 0.0f, 0.0f, 0.0f)};
    }

    @Nonnull
    @Override
    public CompletableFuture<GeneratedChunk> generate(int seed, long index, int cx, int cz, LongPredicate stillNeeded, Long2FloatFunction sectionPriority) {
        GeneratedBlockChunk blocks = new GeneratedBlockChunk(index, cx, cz);
        int bedrock = BlockType.getAssetMap().getIndex("Rock_Bedrock");
        int stone = BlockType.getAssetMap().getIndex("Rock_Stone");
        int dirt = BlockType.getAssetMap().getIndex("Soil_Dirt");
        for (int x = 0; x < 32; x++) {
            for (int z = 0; z < 32; z++) {
                for (int y = 0; y <= SURFACE_Y; y++) {
                    int id = y == 0 ? bedrock : y < 60 ? stone : dirt;
                    if (id > 0) blocks.setBlock(x, y, z, id, 0, 0);
                }
            }
        }
        return CompletableFuture.completedFuture(new GeneratedChunk(blocks, new GeneratedEntityChunk(), GeneratedChunk.makeSections()));
    }
}
