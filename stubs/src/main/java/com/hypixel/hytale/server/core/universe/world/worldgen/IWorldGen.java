// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.universe.world.worldgen;

import com.hypixel.hytale.math.vector.Transform;

import it.unimi.dsi.fastutil.longs.Long2FloatFunction;

import java.util.concurrent.CompletableFuture;
import java.util.function.LongPredicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Generates the chunk columns of a world, and says where players spawn when no spawn provider does. */
public interface IWorldGen {
    @Nullable
    WorldGenTimingsCollector getTimings();

    @Nonnull
    Transform[] getSpawnPoints(int seed);

    /** stillNeeded tells whether the chunk index is still wanted; sectionPriority ranks section indexes. */
    @Nonnull
    CompletableFuture<GeneratedChunk> generate(int seed, long index, int cx, int cz, LongPredicate stillNeeded,
                                               Long2FloatFunction sectionPriority);
}
