/*
 * Builds snowy terrain one 32x32 chunk at a time: each column's height comes from layered simplex
 * noise (a base roll, a plateau pull, warped ridged mountains and canyon cuts), and the column is
 * then filled with stone, volcanic and basalt veins, bedrock, carved caves, an ice layer and snow.
 * One ship landing spot per seed is chosen by scoring flat candidates near the origin. It is kept
 * in a static cache that chunk generation, spawn-point lookup and the static coordinate query all
 * share. The chunk holding that spot gets a pad flattened and blended in before cave decoration
 * and a seeded scatter of rubble, bushes and canyon ice. All three callers must derive the same
 * seeds and scales so they agree on the terrain.
 */
package de.minonix.orbisgalactic.worldgen;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.procedurallib.logic.SimplexNoise;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.environment.config.Environment;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.worldgen.GeneratedBlockChunk;
import com.hypixel.hytale.server.core.universe.world.worldgen.GeneratedChunk;
import com.hypixel.hytale.server.core.universe.world.worldgen.GeneratedEntityChunk;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenTimingsCollector;
import com.hypixel.hytale.server.core.universe.world.worldgen.provider.IWorldGenProvider;

import it.unimi.dsi.fastutil.longs.Long2FloatFunction;

import java.util.SplittableRandom;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongPredicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * World-gen provider for the "Ilum" environment.
 *
 * <p>Noise-based terrain with plateaus, ridged mountains and canyons, plus a levelled landing pad for the ship.</p>
 */
public class IlumWorldGenProvider implements IWorldGenProvider {

    /**
     * Returns the ship pad centre as {worldX, worldZ} for a seed without building a generator. It
     * rebuilds the same seed mixes and scales that generate() uses and asks getShipPlacement.
     * Because the placement cache is keyed by seed alone, a result computed here is the same
     * object that the generator and getSpawnPoints later read, and the other way round. The centre
     * lies within 80 blocks of the origin on both axes.
     */
    @Nonnull
    public static int[] getIlumShipWorldXZ(int seed) {
        // Each terrain layer gets its own seed by XOR-ing a fixed constant into the world seed.
        // These constants must match generate() exactly, or the placement would be scored against
        // different terrain than the terrain that is built.
        int seedH0 = seed ^ 0x9E3779B9;
        int seedH1 = seed ^ 0x85EBCA6B;
        int seedCanyon = seed ^ 0xC2B2AE35;
        int seedMountainMask = seed ^ 0x165667B1;
        int seedWarp = seed ^ 0x3C6EF372;
        int seedPlateau = seed ^ 0x7F4A7C15;
        int seedBottomFloor = seed ^ 0xA24BAED4;

        // Each scale is the reciprocal of a feature size in blocks, so 1/300 makes the base
        // terrain vary over roughly 300 blocks.
        double HEIGHT_SCALE = 1.0 / 300.0;
        double DETAIL_SCALE = 1.0 / 70.0;
        double CANYON_SCALE = 1.0 / 260.0;
        double MOUNTAIN_MASK_SCALE = 1.0 / 900.0;
        double MOUNTAIN_SCALE = 1.0 / 380.0;
        double WARP_SCALE = 1.0 / 620.0;
        double PLATEAU_MASK_SCALE = 1.0 / 2600.0;
        double BOTTOM_FLOOR_SCALE = 1.0 / 120.0;
        // Peak mountain height and deepest canyon cut in blocks, copied from generate().
        int maxMountain = 235;
        int maxCanyonDepth = 120;

        // BASE_HEIGHT is the value getGenerator() hands to IlumWorldGen, so this query scores the
        // same terrain as the instance path.
        IlumWorldGen.ShipPlacement placement = IlumWorldGen.getShipPlacement(
                seed,
                BASE_HEIGHT,
                seedH0, seedH1, seedCanyon,
                seedMountainMask,
                seedWarp,
                seedPlateau,
                seedBottomFloor,
                HEIGHT_SCALE, DETAIL_SCALE, CANYON_SCALE, MOUNTAIN_SCALE,
                WARP_SCALE, PLATEAU_MASK_SCALE, MOUNTAIN_MASK_SCALE,
                BOTTOM_FLOOR_SCALE, maxMountain, maxCanyonDepth
        );

        // Only the horizontal centre is exposed; the surface heights stay inside the cached
        // placement.
        return new int[]{placement.worldX, placement.worldZ};
    }

    public static final String ID = "Ilum";

    /**
     * The codec declares no fields, so decoding always yields a fresh provider through the
     * no-argument constructor and carries no configuration from data.
     */
    public static final BuilderCodec<IlumWorldGenProvider> CODEC = BuilderCodec.builder(
            IlumWorldGenProvider.class,
            IlumWorldGenProvider::new
    ).documentation("Orbis Galactic Ilum world generator.").build();

    /**
     * Reference surface height. Plateaus are pulled toward it, and decor measures canyon depth as
     * the distance below it.
     */
    static final int BASE_HEIGHT = 70;

    /**
     * Resolves the Ilum environment's asset index and hands it, with BASE_HEIGHT, to a new
     * IlumWorldGen. Any negative index, Integer.MIN_VALUE included, becomes 0, which generate()
     * reads as "write no environment columns". An exception thrown by the lookup is rethrown
     * wrapped in a RuntimeException instead of falling back to 0.
     */
    @Nonnull
    @Override
    public IWorldGen getGenerator() {
        // Asset map index of the environment; 0 when it is missing.
        int environmentId = 0;
        try {
            environmentId = Environment.getAssetMap().getIndex("Env_Orbis_Galactic_Ilum");
            if (environmentId == Integer.MIN_VALUE || environmentId < 0) {
                environmentId = 0;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return new IlumWorldGen(environmentId, BASE_HEIGHT);
    }

    /**
     * The generator itself. It holds only the environment index and the base height, both final.
     * Per-chunk state lives in locals of generate(), and the only shared state is the static
     * placement cache.
     */
    static class IlumWorldGen implements IWorldGen {
        /**
         * Written into every column of each chunk, unless it is 0.
         */
        private final int environmentId;
        /**
         * Passed to every surface-height calculation and used as the baseline for decor depth.
         */
        private final int baseHeight;

        // Ship placement constants.
        private static final int SHIP_SIZE_X = 15;
        /**
         * The pad spans 15 columns in X (centre −7 to +7) and 20 in Z (centre −10 to +9). The far
         * extents come from SHIP_SIZE_X / 2 = 7 and SHIP_SIZE_Z − 1 − SHIP_HALF_Z = 9.
         */
        private static final int SHIP_SIZE_Z = 20;
        private static final int SHIP_HALF_X = 7; // floor-ish center
        private static final int SHIP_HALF_Z = 10;
        /**
         * Used twice: as the largest five-point height spread a candidate may show before its full
         * scan, and as the width in blocks of the ring over which terrain is eased toward the pad.
         */
        private static final int SHIP_BASEMENT_BLEND = 6;
        /**
         * Candidate centres must have |worldX| and |worldZ| of at most 80. The search visits
         * chunks −3 through 2 on each axis, which is world −96 to 95, and filters out the rest.
         */
        private static final int SHIP_SEARCH_RADIUS = 80;

        /**
         * Immutable result of the ship search. It records the chunk, the centre both chunk-local
         * and in world space, the centre's surface height, the highest surface under the
         * footprint, and which acceptance branch produced it.
         */
        private static final class ShipPlacement {
            final int cx;
            final int cz;
            final int lx;
            final int lz;
            final int worldX;
            final int worldZ;
            final int centerSurfaceY;
            final int footprintMaxSurfaceY;
            /**
             * True only for results from the very-shallow branch. In both generate() and
             * getSpawnPoints it selects footprintMaxSurfaceY over centerSurfaceY as the pad
             * height.
             */
            final boolean foundVeryShallowSpot;

            private ShipPlacement(int cx, int cz, int lx, int lz, int worldX, int worldZ, int centerSurfaceY, int footprintMaxSurfaceY, boolean foundVeryShallowSpot) {
                this.cx = cx;
                this.cz = cz;
                this.lx = lx;
                this.lz = lz;
                this.worldX = worldX;
                this.worldZ = worldZ;
                this.centerSurfaceY = centerSurfaceY;
                this.footprintMaxSurfaceY = footprintMaxSurfaceY;
                this.foundVeryShallowSpot = foundVeryShallowSpot;
            }
        }

        /**
         * One placement per seed for the whole process. The key is the seed alone, so every caller
         * must pass the same terrain parameters for that seed; whichever call computes first fixes
         * the result for all of them.
         */
        private static final ConcurrentHashMap<Integer, ShipPlacement> SHIP_PLACEMENT_CACHE =
                new ConcurrentHashMap<>();

        public IlumWorldGen(int environmentId, int baseHeight) {
            this.environmentId = environmentId;
            this.baseHeight = baseHeight;
        }

        /**
         * No timing data is collected, so callers get null.
         */
        @Nullable
        @Override
        public WorldGenTimingsCollector getTimings() {
            return null;
        }

        /**
         * Reuses the cached ship placement, so the spawn lands beside the ship and not at the
         * origin. The array holds exactly one transform with zero rotation.
         */
        @Nonnull
        @Override
        public Transform[] getSpawnPoints(int seed) {
            // Same seed mixing as generate() and getIlumShipWorldXZ; any drift here would make the
            // spawn disagree with the cached pad.
            int seedH0 = seed ^ 0x9E3779B9;
            int seedH1 = seed ^ 0x85EBCA6B;
            int seedCanyon = seed ^ 0xC2B2AE35;
            int seedMountainMask = seed ^ 0x165667B1;
            int seedWarp = seed ^ 0x3C6EF372;
            int seedPlateau = seed ^ 0x7F4A7C15;
            int seedBottomFloor = seed ^ 0xA24BAED4;

            // Same terrain parameters as generate().
            double HEIGHT_SCALE = 1.0 / 300.0;
            double DETAIL_SCALE = 1.0 / 70.0;
            double CANYON_SCALE = 1.0 / 260.0;
            double MOUNTAIN_MASK_SCALE = 1.0 / 900.0;
            double MOUNTAIN_SCALE = 1.0 / 380.0;
            double WARP_SCALE = 1.0 / 620.0;
            double PLATEAU_MASK_SCALE = 1.0 / 2600.0;
            double BOTTOM_FLOOR_SCALE = 1.0 / 120.0;
            int maxMountain = 235;
            int maxCanyonDepth = 120;

            // Spawn at the +X edge of the ship pad.
            ShipPlacement p = getShipPlacement(
                    seed,
                    baseHeight,
                    seedH0, seedH1, seedCanyon,
                    seedMountainMask,
                    seedWarp,
                    seedPlateau,
                    seedBottomFloor,
                    HEIGHT_SCALE, DETAIL_SCALE, CANYON_SCALE, MOUNTAIN_SCALE,
                    WARP_SCALE, PLATEAU_MASK_SCALE, MOUNTAIN_MASK_SCALE,
                    BOTTOM_FLOOR_SCALE, maxMountain, maxCanyonDepth
            );

            // Adding SHIP_HALF_X to the centre gives padMaxX, the last pad column in X; Z stays on
            // the centre row.
            int spawnWorldX = p.worldX + SHIP_HALF_X;
            int spawnWorldZ = p.worldZ;

            // The spawn column lies on the pad, which generate() levels to this height.
            int spawnSurfaceY = p.foundVeryShallowSpot ? p.footprintMaxSurfaceY : p.centerSurfaceY;

            // Spawn two blocks above the surface, clamped to the world height.
            double y = Math.min(318.0, Math.max(2.0, spawnSurfaceY + 2.0));
            // Example: a surface of 70 gives y = 72 and a transform at (worldX + 7.5, 72, worldZ +
            // 0.5). Any surface of 316 or more is capped at y 318.
            return new Transform[]{new Transform(spawnWorldX + 0.5, y, spawnWorldZ + 0.5, 0.0f, 0.0f, 0.0f)};
        }

        /**
         * Finds the flattest acceptable centre for the 15x20 pad near the origin, once per seed.
         * For each of the 36 chunks in range it fills a 32x32 grid from
         * IlumWorldGenUtils.getSurfaceY. It then tests centres on a 2-block grid that keep the
         * whole footprint inside that chunk, scores them, and prefers the best very-shallow one,
         * with the overall best as the fallback. If no candidate survives the filters, the
         * function yields null; ConcurrentHashMap stores nothing in that case, so the search runs
         * again on the next call.
         */
        static ShipPlacement getShipPlacement(
                int seed,
                int baseHeight,
                int seedH0,
                int seedH1,
                int seedCanyon,
                int seedMountainMask,
                int seedWarp,
                int seedPlateau,
                int seedBottomFloor,
                double heightScale,
                double detailScale,
                double canyonScale,
                double mountainScale,
                double warpScale,
                double plateauMaskScale,
                double mountainMaskScale,
                double bottomFloorScale,
                int maxMountain,
                int maxCanyonDepth
        ) {
            // The search runs inside computeIfAbsent, so concurrent callers asking for the same
            // seed wait for one computation instead of repeating it.
            return SHIP_PLACEMENT_CACHE.computeIfAbsent(seed, s -> {
                // floorDiv rounds toward negative infinity: −80 / 32 gives −3, where plain
                // division would give −2 and leave world −96..−65 unsearched.
                int chunkMin = Math.floorDiv(-SHIP_SEARCH_RADIUS, 32);
                int chunkMax = Math.floorDiv(SHIP_SEARCH_RADIUS, 32);

                // Two running bests: bestValid accepts only very-shallow candidates, bestAny
                // accepts all. The strict > comparisons keep the first of several equal scores in
                // loop order.
                ShipPlacement bestValid = null;
                double bestValidScore = Double.NEGATIVE_INFINITY;
                ShipPlacement bestAny = null;
                double bestAnyScore = Double.NEGATIVE_INFINITY;

                for (int cx = chunkMin; cx <= chunkMax; cx++) {
                    for (int cz = chunkMin; cz <= chunkMax; cz++) {
                        // One chunk worth of surface heights for fast candidate scoring (x in [0..31], z in [0..31]).
                        int[][] surface = new int[32][32];
                        for (int lx = 0; lx < 32; lx++) {
                            // cx << 5 equals cx × 32 for negative chunks as well, so cx = −3 gives
                            // world X −96 for local column 0.
                            int wx = (cx << 5) + lx;
                            for (int lz = 0; lz < 32; lz++) {
                                int wz = (cz << 5) + lz;
                                surface[lx][lz] = IlumWorldGenUtils.getSurfaceY(
                                        seed,
                                        wx, wz,
                                        baseHeight,
                                        seedH0, seedH1, seedCanyon,
                                        seedMountainMask,
                                        seedWarp,
                                        seedPlateau,
                                        seedBottomFloor,
                                        heightScale, detailScale,
                                        canyonScale, mountainScale,
                                        warpScale,
                                        plateauMaskScale, mountainMaskScale,
                                        bottomFloorScale,
                                        maxMountain,
                                        maxCanyonDepth
                                );
                            }
                        }

                        // Only consider placements fully inside that chunk, and stay within SHIP_SEARCH_RADIUS globally.
                        for (int lx = SHIP_HALF_X; lx <= 31 - (SHIP_SIZE_X / 2); lx += 2) {
                            // Centres step by 2 on both axes. X runs 7..23, so footprints span
                            // columns 0..30; Z runs 10..22, so footprints span rows 0..31. Every
                            // footprint index therefore stays inside the 32x32 grid, world X
                            // centres are always odd and world Z centres always even.
                            for (int lz = SHIP_HALF_Z; lz <= 31 - (SHIP_SIZE_Z - 1 - SHIP_HALF_Z); lz += 2) {
                                int worldX = (cx << 5) + lx;
                                int worldZ = (cz << 5) + lz;

                                // Only the centre is filtered, so a centre at X 79 still has pad
                                // columns out to 86.
                                if (Math.abs(worldX) > SHIP_SEARCH_RADIUS || Math.abs(worldZ) > SHIP_SEARCH_RADIUS) {
                                    continue;
                                }

                                // Check the entire footprint for relatively flat terrain (matches generation blending).
                                int minX = lx - SHIP_HALF_X;
                                int maxX = lx + (SHIP_SIZE_X / 2);
                                int minZ = lz - SHIP_HALF_Z;
                                int maxZ = lz + (SHIP_SIZE_Z - 1 - SHIP_HALF_Z);

                                // Quick estimate to avoid full 20x15 scan for most candidates.
                                int cY = surface[lx][lz];
                                int y00 = surface[minX][minZ];
                                int y10 = surface[maxX][minZ];
                                int y01 = surface[minX][maxZ];
                                int y11 = surface[maxX][maxZ];
                                int minQuick = Math.min(cY, Math.min(Math.min(y00, y10), Math.min(y01, y11)));
                                int maxQuick = Math.max(cY, Math.max(Math.max(y00, y10), Math.max(y01, y11)));
                                int quickRange = maxQuick - minQuick;
                                // Candidates whose five-point spread exceeds 6 are dropped before
                                // the full 300-cell scan. Such a candidate would have a
                                // heightRange of at least 7, a score penalty of at least 15.75.
                                if (quickRange > SHIP_BASEMENT_BLEND) {
                                    continue;
                                }

                                // Exact minimum and maximum over all 15 × 20 footprint cells. maxY
                                // becomes footprintMaxSurfaceY, the height to which a very-shallow
                                // pad is levelled.
                                int minY = Integer.MAX_VALUE;
                                int maxY = Integer.MIN_VALUE;
                                for (int x = minX; x <= maxX; x++) {
                                    for (int z = minZ; z <= maxZ; z++) {
                                        int yy = surface[x][z];
                                        if (yy < minY) minY = yy;
                                        if (yy > maxY) maxY = yy;
                                    }
                                }

                                // A range of 0 means a perfectly flat footprint; each extra block
                                // of range costs 2.25 points of score.
                                int heightRange = maxY - minY;

                                // Center height preference.
                                int centerY = surface[lx][lz];

                                // Local slope near center (avoid winners at mountain/valley edges).
                                int hL = surface[Math.max(0, lx - 1)][lz];
                                int hR = surface[Math.min(31, lx + 1)][lz];
                                int hD = surface[lx][Math.max(0, lz - 1)];
                                int hU = surface[lx][Math.min(31, lz + 1)];
                                // Slope is the largest height step from the centre to its four
                                // neighbours. The clamps at 0 and 31 never engage for allowed
                                // centres, which sit at least 7 cells from every edge.
                                int slope = Math.max(Math.abs(hL - centerY), Math.abs(hR - centerY));
                                slope = Math.max(slope, Math.abs(hD - centerY));
                                slope = Math.max(slope, Math.abs(hU - centerY));

                                // Score: prefer plateau areas, penalize deep canyons + steep slopes, slight preference for higher centers.
                                double pMaskN = SimplexNoise.INSTANCE.get(seed, seedPlateau, worldX * plateauMaskScale, worldZ * plateauMaskScale);
                                double plateauMask = IlumWorldGenUtils.smoothstep(0.05, 0.60, pMaskN);
                                double cxn = SimplexNoise.INSTANCE.get(seed, seedCanyon, worldX * canyonScale, worldZ * canyonScale);
                                double cxnX4 = SimplexNoise.INSTANCE.get(seed, seedCanyon, (worldX + 4) * canyonScale, worldZ * canyonScale);
                                double cxnX_4 = SimplexNoise.INSTANCE.get(seed, seedCanyon, (worldX - 4) * canyonScale, worldZ * canyonScale);
                                double cxnZ4 = SimplexNoise.INSTANCE.get(seed, seedCanyon, worldX * canyonScale, (worldZ + 4) * canyonScale);
                                double cxnZ_4 = SimplexNoise.INSTANCE.get(seed, seedCanyon, worldX * canyonScale, (worldZ - 4) * canyonScale);
                                double cxnX5 = SimplexNoise.INSTANCE.get(seed, seedCanyon, (worldX + 5) * canyonScale, worldZ * canyonScale);
                                double cxnX_5 = SimplexNoise.INSTANCE.get(seed, seedCanyon, (worldX - 5) * canyonScale, worldZ * canyonScale);
                                double cxnZ5 = SimplexNoise.INSTANCE.get(seed, seedCanyon, worldX * canyonScale, (worldZ + 5) * canyonScale);
                                double cxnZ_5 = SimplexNoise.INSTANCE.get(seed, seedCanyon, worldX * canyonScale, (worldZ - 5) * canyonScale);
                                // Each sample gives 1 − |n|; the strongest of the nine (the centre
                                // plus offsets of 4 and 5 blocks along each axis) is kept and
                                // raised to the seventh power. |n| = 0.05 gives 0.95^7 ≈ 0.70,
                                // inside the 0.55..0.90 ramp. |n| = 0.08 gives about 0.56, so only
                                // columns very near a noise zero crossing count as canyon.
                                double canyonRidge = 1.0 - Math.min(1.0, Math.abs(cxn));
                                canyonRidge = Math.max(canyonRidge, 1.0 - Math.min(1.0, Math.abs(cxnX4)));
                                canyonRidge = Math.max(canyonRidge, 1.0 - Math.min(1.0, Math.abs(cxnX_4)));
                                canyonRidge = Math.max(canyonRidge, 1.0 - Math.min(1.0, Math.abs(cxnZ4)));
                                canyonRidge = Math.max(canyonRidge, 1.0 - Math.min(1.0, Math.abs(cxnZ_4)));
                                canyonRidge = Math.max(canyonRidge, 1.0 - Math.min(1.0, Math.abs(cxnX5)));
                                canyonRidge = Math.max(canyonRidge, 1.0 - Math.min(1.0, Math.abs(cxnX_5)));
                                canyonRidge = Math.max(canyonRidge, 1.0 - Math.min(1.0, Math.abs(cxnZ5)));
                                canyonRidge = Math.max(canyonRidge, 1.0 - Math.min(1.0, Math.abs(cxnZ_5)));
                                canyonRidge = canyonRidge * canyonRidge * canyonRidge * canyonRidge * canyonRidge * canyonRidge * canyonRidge;
                                double canyonMask = IlumWorldGenUtils.smoothstep(0.55, 0.90, canyonRidge);

                                // Example: plateauMask 1, canyonMask 0, slope 1, centreY 70 and
                                // heightRange 2 give 3 − 0.75 + 0.7 − 4.5 = −1.55. Range and slope
                                // dominate, and the height bonus only breaks near-ties.
                                double score =
                                        (plateauMask * 3.0)
                                        - (canyonMask * 4.0)
                                        - (slope * 0.75)
                                        + (centerY * 0.01)
                                        - (heightRange * 2.25);

                                // Prefer "very shallow" spots: tiny height range + small slope, away from strong canyons.
                                boolean veryShallow = heightRange <= 2 && slope <= 2 && canyonMask <= 0.45;
                                // A very-shallow spot is recorded with the flag true, which makes
                                // the pad level at the footprint's highest point. The bestAny copy
                                // of the same spot is flagged false and levels at the centre
                                // height instead.
                                if (veryShallow && score > bestValidScore) {
                                    bestValidScore = score;
                                    bestValid = new ShipPlacement(cx, cz, lx, lz, worldX, worldZ, centerY, maxY, true);
                                }

                                if (score > bestAnyScore) {
                                    bestAnyScore = score;
                                    bestAny = new ShipPlacement(cx, cz, lx, lz, worldX, worldZ, centerY, maxY, false);
                                }
                            }
                        }
                    }
                }

                // Any very-shallow spot beats every other candidate regardless of score; bestAny
                // only matters when none qualified. Both are null when every centre failed the
                // radius or five-point test.
                return (bestValid != null) ? bestValid : bestAny;
            });
        }

        /**
         * Builds one chunk synchronously. The steps run in order: environment columns, asset ids,
         * ship lookup, a bordered surface cache, per-column fill, bedrock, cave carving, ice and
         * snow caps, then the pad, cave decoration and surface decor. Each later step overwrites
         * or reads what the earlier steps wrote.
         */
        @Nonnull
        @Override
        public CompletableFuture<GeneratedChunk> generate(
                int seed,
                long index,
                int cx,
                int cz,
                LongPredicate stillNeeded,
                Long2FloatFunction sectionPriority
        ) {
            GeneratedBlockChunk generatedBlockChunk = new GeneratedBlockChunk(index, cx, cz);

            int envId = environmentId;
            // 0 is the "not found" value from getGenerator(); in that case environment columns
            // keep the defaults of GeneratedBlockChunk.
            if (envId != 0) {
                for (int ex = 0; ex < 32; ex++) {
                    for (int ez = 0; ez < 32; ez++) {
                        generatedBlockChunk.setEnvironmentColumn(ex, ez, envId);
                    }
                }
            }

            // Ids come from the block asset map, and later code treats a negative id as a missing
            // asset.
            int snowId = BlockType.getAssetMap().getIndex("Soil_Snow");
            int snowSlabId = BlockType.getAssetMap().getIndex("Soil_Snow_Half");
            int rockIceId = BlockType.getAssetMap().getIndex("Rock_Ice");
            int stoneId = BlockType.getAssetMap().getIndex("Rock_Stone");
            // Cliff material.
            int cliffId = BlockType.getAssetMap().getIndex("Rock_Volcanic");
            int bedrockId = BlockType.getAssetMap().getIndex("Rock_Bedrock");
            // Fall back to 0 when air is missing.
            int airId = BlockType.getAssetMap().getIndex("Air");
            if (airId < 0) airId = 0;

            // Only its presence is tested here: with a negative id the ship lookup and the pad
            // levelling are both skipped.
            int spaceshipId = BlockType.getAssetMap().getIndex("OrbisGalactic_Spaceship");

            // Winter-ish decor blocks (may be -1 if missing; validations below handle that).
            int rubbleIceId = BlockType.getAssetMap().getIndex("Rubble_Ice");
            int rubbleIceMediumId = BlockType.getAssetMap().getIndex("Rubble_Ice_Medium");
            int bushSharpId = BlockType.getAssetMap().getIndex("Plant_Bush_Winter_Sharp");
            int bushSnowId = BlockType.getAssetMap().getIndex("Plant_Bush_Winter_Snow");

            // Canyon decor; the large stalactite is looked up under two key spellings.
            int iciclesId = IlumWorldGenUtils.firstValidBlockId("Rock_Ice_Icicles");
            int stalactiteLargeId = IlumWorldGenUtils.firstValidBlockId("Rock_Ice_Stalactite_Large", "Rock_ice_Stalactite_Large");

            int basaltId = BlockType.getAssetMap().getIndex("Rock_Basalt");
            int oreIronId = BlockType.getAssetMap().getIndex("Ore_Iron_Stone");
            int oreCobaltId = BlockType.getAssetMap().getIndex("Ore_Cobalt_Stone");
            int rubyId = BlockType.getAssetMap().getIndex("Rock_Gem_Ruby");
            int rubbleStoneId = BlockType.getAssetMap().getIndex("Rubble_Stone");
            int rubbleStoneMediumId = BlockType.getAssetMap().getIndex("Rubble_Stone_Medium");
            int stalactiteSmallId = BlockType.getAssetMap().getIndex("Rock_Stone_Stalactite_Small");

            // Bundles the ids that cave carving and decoration need; negative entries are passed
            // as they are.
            IlumCaveGenerator.BlockIds caveBlockIds = new IlumCaveGenerator.BlockIds(
                    airId,
                    snowId,
                    snowSlabId,
                    rockIceId,
                    stoneId,
                    cliffId,
                    basaltId,
                    oreIronId,
                    oreCobaltId,
                    rubyId,
                    rubbleStoneId,
                    rubbleStoneMediumId,
                    stalactiteSmallId
            );
            // A one-element array gives carveColumn, which receives it for every column, a mutable
            // flag that persists across columns of this chunk. A fresh one is made on each call.
            boolean[] placedRuby = new boolean[] { false };

            // Noise layers for "cool" terrain.
            int seedH0 = seed ^ 0x9E3779B9;
            // The H0, H1, canyon, mountain-mask, warp, plateau and bottom-floor constants must
            // stay identical to those in getSpawnPoints and getIlumShipWorldXZ, because the cached
            // placement was scored with them. The other seeds feed only this method.
            int seedH1 = seed ^ 0x85EBCA6B;
            int seedCanyon = seed ^ 0xC2B2AE35;
            int seedSlab = seed ^ 0x27D4EB2F;
            int seedMountainMask = seed ^ 0x165667B1;
            int seedWarp = seed ^ 0x3C6EF372;
            int seedPlateau = seed ^ 0x7F4A7C15;
            int seedCliffMix = seed ^ 0x5F356495;
            int seedBottomFloor = seed ^ 0xA24BAED4;
            int seedStoneMix = seed ^ 0xC0FFEE05;
            int seedBasaltMix = seed ^ 0xC0FFEE06;
            int seedStoneVeinA = seed ^ 0xC0FFEE15;
            int seedStoneVeinB = seed ^ 0xC0FFEE16;
            int seedStoneVeinType = seed ^ 0xC0FFEE17;

            // Large-scale terrain: macro-features (plateaus vs broad mountain masses) + micro detail for "peaky" ridges.
            double HEIGHT_SCALE = 1.0 / 300.0;
            double DETAIL_SCALE = 1.0 / 70.0;
            double CANYON_SCALE = 1.0 / 260.0;
            // Slabs use two scales: broad patches about 80 blocks across, and fine breakup at
            // their edges about 18 blocks across.
            double SLAB_PATCH_SCALE = 1.0 / 80.0;
            double SLAB_EDGE_SCALE = 1.0 / 18.0;

            double MOUNTAIN_MASK_SCALE = 1.0 / 900.0;
            double MOUNTAIN_SCALE = 1.0 / 380.0;
            // Slight domain-warp to break up grid/axis feeling and produce more interesting ranges/valleys.
            double WARP_SCALE = 1.0 / 620.0;
            // Plateau-mask controls how much of the map becomes relatively flat (strong macro contrast).
            double PLATEAU_MASK_SCALE = 1.0 / 2600.0; // larger number = larger plateaus
            double CLIFF_MIX_SCALE = 1.0 / 18.0;
            double BOTTOM_FLOOR_SCALE = 1.0 / 120.0;

            // Maximum mountain height.
            int maxMountain = 235;
            // Maximum canyon depth.
            int maxCanyonDepth = 120;
            // Cliff material thickness below the surface.
            int cliffSkin = 32;

            // The placement is looked up for every chunk (a cache hit after the first search), but
            // the pad is built only in the one chunk whose coordinates match.
            ShipPlacement shipPlacement = null;
            boolean placeSpaceshipInThisChunk = false;
            if (spaceshipId >= 0) {
                shipPlacement = getShipPlacement(
                        seed,
                        baseHeight,
                        seedH0,
                        seedH1,
                        seedCanyon,
                        seedMountainMask,
                        seedWarp,
                        seedPlateau,
                        seedBottomFloor,
                        HEIGHT_SCALE, DETAIL_SCALE, CANYON_SCALE, MOUNTAIN_SCALE,
                        WARP_SCALE, PLATEAU_MASK_SCALE, MOUNTAIN_MASK_SCALE,
                        BOTTOM_FLOOR_SCALE, maxMountain, maxCanyonDepth
                );

                placeSpaceshipInThisChunk = shipPlacement != null && (cx == shipPlacement.cx) && (cz == shipPlacement.cz);
            }

            // Surface height cache for this chunk + 1-block border (needed for slope checks + canyon prop placement).
            int[][] surfaceCache = new int[34][34]; // [x+1][z+1] where x,z in [-1..32]
            // The one-column border lets slope checks at x = 0 or 31 read neighbours in adjacent
            // chunks without generating them. Index 0 holds local −1 and index 33 holds local 32.
            final int worldXBase = (cx << 5);
            final int worldZBase = (cz << 5);
            for (int lx = -1; lx <= 32; lx++) {
                int wx = worldXBase + lx;
                int ix = lx + 1;
                for (int lz = -1; lz <= 32; lz++) {
                    int wz = worldZBase + lz;
                    surfaceCache[ix][lz + 1] = IlumWorldGenUtils.getSurfaceY(
                            seed,
                            wx, wz,
                            baseHeight,
                            seedH0, seedH1,
                            seedCanyon,
                            seedMountainMask,
                            seedWarp,
                            seedPlateau,
                            seedBottomFloor,
                            HEIGHT_SCALE, DETAIL_SCALE,
                            CANYON_SCALE, MOUNTAIN_SCALE,
                            WARP_SCALE,
                            PLATEAU_MASK_SCALE, MOUNTAIN_MASK_SCALE,
                            BOTTOM_FLOOR_SCALE,
                            maxMountain,
                            maxCanyonDepth
                    );
                }
            }

            // Per-column pass. The column height is recomputed inline here, while neighbour slopes
            // and everything after this loop (pad and decor) read surfaceCache.
            for (int x = 0; x < 32; x++) {
                int worldX = (cx << 5) + x;

                for (int z = 0; z < 32; z++) {
                    int worldZ = (cz << 5) + z;

                    // Height sample for this column.
                    double hx = worldX * HEIGHT_SCALE;
                    double hz = worldZ * HEIGHT_SCALE;

                    // Base rolling terrain (kept smaller so mountains stand out clearly).
                    double baseN = SimplexNoise.INSTANCE.get(seed, seedH0, hx, hz);

                    // Plateau mask: large regions that are "flat-ish".
                    double pMaskN = SimplexNoise.INSTANCE.get(seed, seedPlateau, worldX * PLATEAU_MASK_SCALE, worldZ * PLATEAU_MASK_SCALE);
                    double plateauMask = IlumWorldGenUtils.smoothstep(0.05, 0.60, pMaskN); // 0 = open plains, 1 = plateau-ish
                    // Plateau regions get gentler base noise: an amplitude of 7 blocks where
                    // plateauMask is 0 and 2 where it is 1.
                    double baseAmp = IlumWorldGenUtils.lerp(7.0, 2.0, plateauMask);
                    // floor rounds negative noise down, so baseN −0.5 at amplitude 7 gives 70 − 4
                    // = 66. A plateauMask of 1 then moves this 88% of the way to baseHeight:
                    // round(66 + 4 × 0.88) = 70.
                    int plateau = baseHeight + (int) Math.floor(baseN * baseAmp);
                    // Pull plateau regions toward the base height.
                    plateau = (int) Math.round(IlumWorldGenUtils.lerp(plateau, baseHeight, plateauMask * 0.88));

                    // Mountain ridges: large-scale regions + sharp ridged noise.
                    // Domain-warp the coordinates before sampling high-frequency terms so mountains don't align to the axes.
                    double wx = SimplexNoise.INSTANCE.get(seed, seedWarp, worldX * WARP_SCALE, worldZ * WARP_SCALE);
                    // The Z offset uses seedWarp XOR-ed again, so the two warp offsets come from
                    // different noise fields.
                    double wz = SimplexNoise.INSTANCE.get(seed, seedWarp ^ 0x9E3779B9, worldX * WARP_SCALE, worldZ * WARP_SCALE);
                    double warpStrength = 55.0;
                    double mx = (worldX + wx * warpStrength) * MOUNTAIN_SCALE;
                    double mz = (worldZ + wz * warpStrength) * MOUNTAIN_SCALE;
                    double mWide = IlumWorldGenUtils.ridgedFbm2d(seed, seedH1, mx, mz, 4);
                    double mSpikes = IlumWorldGenUtils.ridgedFbm2d(seed, seedH1 ^ 0x85EBCA6B, mx * 2.2, mz * 2.2, 3);
                    // Wide ridges carry 70% and the 2.2-times-finer spike layer 30%. clamp01
                    // bounds the mix to 0..1 before squaring, so 0.8 becomes 0.64.
                    double mRidged = IlumWorldGenUtils.clamp01(mWide * 0.70 + mSpikes * 0.30);
                    // Sharpen the peaks so they don't look like smooth domes.
                    double mShape = mRidged * mRidged;

                    // Region mask: makes mountains exist in big masses but leaves gaps "between" mountains.
                    double mm = SimplexNoise.INSTANCE.get(seed, seedMountainMask, worldX * MOUNTAIN_MASK_SCALE, worldZ * MOUNTAIN_MASK_SCALE);
                    double mountainRegion = IlumWorldGenUtils.smoothstep(0.05, 0.65, mm);
                    // Squaring flattens non-mountain regions further.
                    mountainRegion *= mountainRegion;
                    // The region factor spans 0.10 outside mountain masses to 1.35 inside them, so
                    // ridges outside a mass reach only about 7% of the height they would have
                    // inside one.
                    double region = IlumWorldGenUtils.lerp(0.10, 1.35, mountainRegion);

                    // Micro-detail so mountains are not smooth domes.
                    double detailN = SimplexNoise.INSTANCE.get(seed, seedH1 ^ 0x85EBCA6B, worldX * DETAIL_SCALE, worldZ * DETAIL_SCALE);
                    // Maps noise from −1..1 onto 0..1, so the detail factor 0.78 + 0.22 × detail01
                    // ranges from 0.78 to 1.0.
                    double detail01 = IlumWorldGenUtils.clamp01((detailN + 1.0) * 0.5);

                    // Mountains: convert mShape into actual terrain height.
                    int mountain = (int) Math.floor(mShape * maxMountain * region * (0.78 + 0.22 * detail01));

                    // Canyon mask (0..1) from the strongest of several offset ridge samples, so ravines form connected networks.
                    double cxn0 = SimplexNoise.INSTANCE.get(seed, seedCanyon, worldX * CANYON_SCALE, worldZ * CANYON_SCALE);
                    double cxnX4 = SimplexNoise.INSTANCE.get(seed, seedCanyon, (worldX + 4) * CANYON_SCALE, worldZ * CANYON_SCALE);
                    double cxnX_4 = SimplexNoise.INSTANCE.get(seed, seedCanyon, (worldX - 4) * CANYON_SCALE, worldZ * CANYON_SCALE);
                    double cxnZ4 = SimplexNoise.INSTANCE.get(seed, seedCanyon, worldX * CANYON_SCALE, (worldZ + 4) * CANYON_SCALE);
                    double cxnZ_4 = SimplexNoise.INSTANCE.get(seed, seedCanyon, worldX * CANYON_SCALE, (worldZ - 4) * CANYON_SCALE);
                    double cxnX5 = SimplexNoise.INSTANCE.get(seed, seedCanyon, (worldX + 5) * CANYON_SCALE, worldZ * CANYON_SCALE);
                    double cxnX_5 = SimplexNoise.INSTANCE.get(seed, seedCanyon, (worldX - 5) * CANYON_SCALE, worldZ * CANYON_SCALE);
                    double cxnZ5 = SimplexNoise.INSTANCE.get(seed, seedCanyon, worldX * CANYON_SCALE, (worldZ + 5) * CANYON_SCALE);
                    double cxnZ_5 = SimplexNoise.INSTANCE.get(seed, seedCanyon, worldX * CANYON_SCALE, (worldZ - 5) * CANYON_SCALE);
                    double canyonRidge = 1.0 - Math.min(1.0, Math.abs(cxn0));
                    canyonRidge = Math.max(canyonRidge, 1.0 - Math.min(1.0, Math.abs(cxnX4)));
                    canyonRidge = Math.max(canyonRidge, 1.0 - Math.min(1.0, Math.abs(cxnX_4)));
                    canyonRidge = Math.max(canyonRidge, 1.0 - Math.min(1.0, Math.abs(cxnZ4)));
                    canyonRidge = Math.max(canyonRidge, 1.0 - Math.min(1.0, Math.abs(cxnZ_4)));
                    canyonRidge = Math.max(canyonRidge, 1.0 - Math.min(1.0, Math.abs(cxnX5)));
                    canyonRidge = Math.max(canyonRidge, 1.0 - Math.min(1.0, Math.abs(cxnX_5)));
                    canyonRidge = Math.max(canyonRidge, 1.0 - Math.min(1.0, Math.abs(cxnZ5)));
                    canyonRidge = Math.max(canyonRidge, 1.0 - Math.min(1.0, Math.abs(cxnZ_5)));
                    canyonRidge = canyonRidge * canyonRidge * canyonRidge * canyonRidge * canyonRidge * canyonRidge * canyonRidge;
                    // Keep ravines rare and deep.
                    double canyonMask = IlumWorldGenUtils.smoothstep(0.55, 0.90, canyonRidge);
                    // canyonMask 0.5 cuts floor(60) = 60 blocks, and a mask of 1 cuts the full
                    // 120.
                    int canyonDepth = (int) Math.floor(canyonMask * maxCanyonDepth);

                    // Example: plateau 70 and mountain floor(0.49 × 235 × 1.35 × 1.0) = 155
                    // (mRidged 0.7, full region and detail) with no canyon give 225. A full canyon
                    // on flat ground gives 70 − 120 = −50, which the floor below lifts.
                    int surfaceY = plateau + mountain - canyonDepth;

                    // Noise-driven minimum surface height between 0 and 10.
                    double bfN = SimplexNoise.INSTANCE.get(seed, seedBottomFloor, worldX * BOTTOM_FLOOR_SCALE, worldZ * BOTTOM_FLOOR_SCALE);
                    int bottomFloor = (int) Math.floor(IlumWorldGenUtils.lerp(0.0, 10.0, IlumWorldGenUtils.smoothstep(-0.25, 0.65, bfN)));
                    if (surfaceY < bottomFloor) {
                        surfaceY = bottomFloor;
                    }

                    // Capping at 318 keeps at least the top layer, y 319, above every column's
                    // surface.
                    if (surfaceY > 318) {
                        surfaceY = 318;
                    }

                    // Local slope (to decide where to show cliff rock / snow slabs).
                    int hL = surfaceCache[x][z + 1];
                    // Cache index x + 1 is this column, so indexes x and x + 2 are its −X and +X
                    // neighbours, and z and z + 2 its Z neighbours. At x = 0, index 0 reaches into
                    // the neighbouring chunk.
                    int hR = surfaceCache[x + 2][z + 1];
                    int hD = surfaceCache[x + 1][z];
                    int hU = surfaceCache[x + 1][z + 2];

                    int slope = Math.max(Math.abs(hL - surfaceY), Math.abs(hR - surfaceY));
                    slope = Math.max(slope, Math.abs(hD - surfaceY));
                    slope = Math.max(slope, Math.abs(hU - surfaceY));

                    // Steep columns get cliff rock below the surface and no slabs.
                    boolean isCliff = slope >= 3;

                    // Half-height snow slabs in noise patches on non-cliff columns.
                    double slabBase = SimplexNoise.INSTANCE.get(seed, seedSlab, worldX * SLAB_PATCH_SCALE, worldZ * SLAB_PATCH_SCALE);
                    double slabMask = IlumWorldGenUtils.smoothstep(-0.1, 0.3, slabBase);
                    double slabEdge = SimplexNoise.INSTANCE.get(seed, seedSlab ^ 0x9E3779B9, worldX * SLAB_EDGE_SCALE, worldZ * SLAB_EDGE_SCALE);
                    double slabEdgeMask = IlumWorldGenUtils.smoothstep(-0.35, 0.35, slabEdge);
                    // Example: slabMask 0.7 with edge 0.2 gives 0.595 + 0.03 = 0.625 > 0.55, so
                    // the column gets a half slab. slabMask must exceed about 0.65 with no edge
                    // term, or about 0.47 with a full one.
                    boolean placeSlab = !isCliff && (slabMask * 0.85 + slabEdgeMask * 0.15) > 0.55;

                    // Skip the column if any required block asset is missing.
                    if (snowId < 0 || snowSlabId < 0 || rockIceId < 0 || stoneId < 0 || cliffId < 0) {
                        // These ids are fixed for the whole call, so either every column is
                        // skipped, leaving the chunk unwritten by this loop, or none is.
                        continue;
                    }

                    // Underground stone material mix:
                    // - Rock_Stone for most of the interior
                    // - Rock_Volcanic vein bands
                    // - Rock_Basalt vein bands that grow more likely with depth
                    double mixN2d = SimplexNoise.INSTANCE.get(seed, seedStoneMix, worldX * 0.045454545454545456, worldZ * 0.045454545454545456); // period ~= 22
                    double mix01 = IlumWorldGenUtils.smoothstep(-0.20, 0.55, mixN2d);
                    double basaltN2d = SimplexNoise.INSTANCE.get(seed, seedBasaltMix, worldX * 0.04318181818181818, worldZ * 0.04318181818181818); // period ~= 23
                    double basalt01 = IlumWorldGenUtils.smoothstep(-0.1, 0.55, basaltN2d);

                    // Build a solid column.
                    for (int y = 0; y <= surfaceY; y++) {
                        // On cliff columns the top 33 layers (surfaceY − 32 through surfaceY)
                        // start as cliff rock; every other layer starts as stone.
                        int blockId = (isCliff && y >= surfaceY - cliffSkin) ? cliffId : stoneId;

                        // Cliff skin: 3D noise snow pockets, stronger near the top.
                        if (isCliff && y >= surfaceY - cliffSkin) {
                            // fromTop counts layers below the surface. topBias falls linearly to 0
                            // at 20 layers down, so 10 layers down gives 0.5 and the pockets thin
                            // out with depth.
                            int fromTop = surfaceY - y;
                            double topBias = IlumWorldGenUtils.clamp01(1.0 - (fromTop / 20.0));

                            // Only 2D noise is sampled; y is folded into the Z coordinate at a
                            // quarter block per layer, so the pocket pattern drifts sideways as
                            // the height changes.
                            double mixN = SimplexNoise.INSTANCE.get(seed, seedCliffMix, worldX * CLIFF_MIX_SCALE, (worldZ + y * 0.25) * CLIFF_MIX_SCALE);
                            double mix = IlumWorldGenUtils.smoothstep(-0.15, 0.4, mixN) * topBias;
                            // topBias scales the mix down, so deeper cliff layers need ever
                            // stronger noise to cross 0.55 and turn to snow.
                            if (mix > 0.55) {
                                blockId = snowId;
                            }
                        }

                        // Rock variation: volcanic and basalt vein bands that get thicker/more frequent deeper down.
                        // Only applies to plain stone.
                        if (blockId == stoneId && (cliffId >= 0 || basaltId >= 0)) {
                            // depth01 is 1 at y 0, 0.5 at y 60 and 0 from y 120 upward. Veins need
                            // depth01 above 0.05, which means y below 114.
                            double depth01 = IlumWorldGenUtils.clamp01((120.0 - y) / 120.0); // 0 near surface, 1 deep
                            // Veins appear only where the 2D mix field exceeds 0.18; elsewhere the
                            // stone stays plain at every depth.
                            if (mix01 > 0.18 && depth01 > 0.05) {
                                // Quantize vertical sampling so strata feel continuous across large chunk sections.
                                int yBucket = y / 12;
                                // Every layer in a 12-block bucket samples at the bucket's middle
                                // (y 24..35 all use 30), so the vein noise is stepped in 12-layer
                                // slabs.
                                int ySample = yBucket * 12 + 6;

                                // Thresholding |n| near zero gives thin vein bands.
                                double v0 = SimplexNoise.INSTANCE.get(seed, seedStoneVeinA, worldX * (1.0 / 140.0), ySample * (1.0 / 160.0), worldZ * (1.0 / 140.0));
                                double v1 = SimplexNoise.INSTANCE.get(seed, seedStoneVeinB, worldX * 0.013571428571428571, ySample * 0.010625, worldZ * 0.013571428571428571);
                                // The two noise layers are blended 72/28 before the absolute value
                                // is taken, so a vein forms where that blend is near zero.
                                double tube = Math.abs(v0 * 0.72 + v1 * 0.28);

                                // The band widens with depth and mix. Example: depth01 0.5 and
                                // mix01 1 give (0.085 + 0.0775) × 1.35 ≈ 0.219, so a tube value
                                // under 0.219 becomes a vein.
                                double band = (0.085 + 0.155 * depth01) * (0.30 + 1.05 * mix01);
                                if (tube < band) {
                                    // Choose which rock type to use for this vein.
                                    if (basaltId >= 0) {
                                        double tN = SimplexNoise.INSTANCE.get(seed, seedStoneVeinType, worldX * 0.006071428571428571, ySample * 0.0053125, worldZ * 0.006071428571428571);
                                        double t01 = IlumWorldGenUtils.smoothstep(-0.10, 0.55, tN);
                                        double chooseBasalt = (basalt01 * 0.75 + t01 * 0.25);
                                        // The basalt threshold falls from 0.5 at y 120 to 0.25 at
                                        // y 0, for example 0.375 at y 60.
                                        blockId = (chooseBasalt > 0.5 - 0.25 * depth01) ? basaltId : cliffId; // deeper => more basalt stripes
                                    } else {
                                        blockId = cliffId; // volcanic veins if basalt id missing
                                    }
                                }
                            }
                        }

                        generatedBlockChunk.setBlock(x, y, z, blockId, 0, 0);
                    }

                    // Ensure a bedrock floor at the bottom.
                    generatedBlockChunk.setBlock(x, 0, z, bedrockId, 0, 0);

                    // Carve caves into this column.
                    IlumCaveGenerator.carveColumn(
                            seed,
                            cx,
                            cz,
                            x,
                            z,
                            surfaceY,
                            generatedBlockChunk,
                            surfaceCache,
                            caveBlockIds,
                            placedRuby
                    );

                    // Ice layer directly under the top block.
                    int yy = surfaceY - 1;
                    // Ice and snow are written after carving, so the top two layers of every
                    // column end up ice and snow even where a cave reached them. A surface at y 0
                    // or 1 overwrites the bedrock placed earlier.
                    if (yy >= 0) {
                        generatedBlockChunk.setBlock(x, yy, z, rockIceId, 0, 0);
                    }

                    // Top: snow material.
                    int topId = placeSlab ? snowSlabId : snowId;
                    generatedBlockChunk.setBlock(x, surfaceY, z, topId, 0, 0);
                }
            }

            // Level a landing pad for the ship in this chunk, blending it into the surrounding terrain.
            if (placeSpaceshipInThisChunk && shipPlacement != null) {
                int bestShipX = shipPlacement.lx;
                int bestShipZ = shipPlacement.lz;
                // Same footprint formulas as the search, so the pad lies within this chunk's 32
                // columns.
                int padMinX = bestShipX - SHIP_HALF_X;
                int padMaxX = bestShipX + (SHIP_SIZE_X / 2);
                int padMinZ = bestShipZ - SHIP_HALF_Z;
                int padMaxZ = bestShipZ + (SHIP_SIZE_Z - 1 - SHIP_HALF_Z);

                // A very-shallow spot levels to its footprint's highest surface, found by raising
                // padY from 0 cell by cell. Other spots level to the centre height, which can cut
                // some footprint columns and fill others.
                int padY = shipPlacement.foundVeryShallowSpot ? 0 : shipPlacement.centerSurfaceY;
                if (shipPlacement.foundVeryShallowSpot) {
                    for (int x = padMinX; x <= padMaxX; x++) {
                        for (int z = padMinZ; z <= padMaxZ; z++) {
                            // Never true for a placement from the search, whose footprint lies
                            // inside the chunk; the test keeps cache indexes within 1..32.
                            if (x < 0 || x >= 32 || z < 0 || z >= 32) continue;
                            // Use the highest surface point under the footprint.
                            int sY = surfaceCache[x + 1][z + 1];
                            if (sY > padY) {
                                padY = sY;
                            }
                        }
                    }
                }

                if (padY > 318) {
                    padY = 318;
                }

                // The fill uses cliff rock, or stone when the cliff asset is missing.
                int fillId = cliffId;
                int topInsideId = snowId;
                if (fillId < 0) {
                    fillId = stoneId;
                }
                if (topInsideId < 0) {
                    topInsideId = snowId;
                }

                // Flatten the pad and fade the terrain toward it within SHIP_BASEMENT_BLEND blocks.
                for (int x = Math.max(0, padMinX - SHIP_BASEMENT_BLEND); x <= Math.min(31, padMaxX + SHIP_BASEMENT_BLEND); x++) {
                    // The work area is the pad plus a 6-column ring, clipped to this chunk;
                    // neighbouring chunks are generated without the pad, so the blending stops at
                    // the chunk border.
                    for (int z = Math.max(0, padMinZ - SHIP_BASEMENT_BLEND); z <= Math.min(31, padMaxZ + SHIP_BASEMENT_BLEND); z++) {
                        int originalY = surfaceCache[x + 1][z + 1];
                        boolean insidePad = x >= padMinX && x <= padMaxX && z >= padMinZ && z <= padMaxZ;

                        int dx = 0;
                        if (x < padMinX) {
                            dx = padMinX - x;
                        } else if (x > padMaxX) {
                            dx = x - padMaxX;
                        }
                        int dz = 0;
                        if (z < padMinZ) {
                            dz = padMinZ - z;
                        } else if (z > padMaxZ) {
                            dz = z - padMaxZ;
                        }
                        // dist is the Chebyshev distance to the pad rectangle: a cell 3 columns
                        // left of it and 5 rows beyond it has dist 5.
                        double dist = Math.max(dx, dz);

                        double t = 0.0;
                        if (insidePad) {
                            t = 1.0;
                        } else if (dist <= SHIP_BASEMENT_BLEND) {
                            // Inside the pad t is 1; in the ring t falls from 1 toward 0 as dist
                            // approaches 6. Cells with t at or below 0 are left untouched.
                            t = 1.0 - IlumWorldGenUtils.smoothstep(0.0, SHIP_BASEMENT_BLEND, dist);
                        }
                        if (t <= 0.0) continue;

                        // targetY moves the original height toward padY by the fraction t; inside
                        // the pad, where t is 1, the result is padY.
                        int targetY = (int) Math.round(IlumWorldGenUtils.lerp(originalY, padY, t));
                        if (targetY < 0) {
                            targetY = 0;
                        }
                        if (targetY > 318) {
                            targetY = 318;
                        }

                        // Both the pad top and the ring top resolve to snowId here, because
                        // topInsideId is set from snowId.
                        int writeTopId = insidePad ? topInsideId : snowId;
                        if (writeTopId < 0) {
                            writeTopId = snowId;
                        }

                        // Layers 1 through the higher of the old and new surface are rewritten as
                        // fill, with the top block at targetY. This replaces caves, ice and snow
                        // in those columns, and the air pass then clears what lies above targetY.
                        int maxFill = Math.max(originalY, targetY);
                        // Keep the bedrock floor at y 0.
                        for (int y = 1; y <= maxFill; y++) {
                            int id = (y == targetY) ? writeTopId : fillId;
                            if (id >= 0) {
                                generatedBlockChunk.setBlock(x, y, z, id, 0, 0);
                            }
                        }

                        // Clear the space above the new surface.
                        int clearTop = Math.min(319, targetY + 40);
                        // Clears at most 40 layers and never past y 319; for example, targetY 300
                        // clears 301..319.
                        for (int y = targetY + 1; y <= clearTop; y++) {
                            generatedBlockChunk.setBlock(x, y, z, airId, 0, 0);
                        }
                    }
                }
            }

            // Cave decoration once terrain and pad are in place.
            IlumCaveGenerator.decorate(
                    seed,
                    index,
                    cx,
                    cz,
                    generatedBlockChunk,
                    caveBlockIds
            );

            // Cheap "decor" placement: occasionally drop a tiny cluster of rubble, bushes or canyon ice into flat pockets.
            // Keep it near the surface and avoid steep terrain.
            if (rubbleIceId >= 0 && rubbleIceMediumId >= 0 && bushSharpId >= 0 && bushSnowId >= 0) {
                // There are up to 10 attempts per chunk, each going ahead with probability 0.85,
                // so about 8.5 cluster origins on average before the slope and slab filters.
                final int DECOR_ATTEMPTS = 10;
                final double DECOR_CHANCE = 0.85;

                // Per-chunk RNG, stable given seed+chunk index.
                long ds = WorldgenMathSupport.mix64(((long) seed << 32) ^ index ^ 0x6A09E667F3BCC909L);
                // The RNG stream is consumed in a fixed order. Adding, removing or reordering a
                // drng call shifts every later draw and so changes the decor of every chunk for
                // existing seeds.
                SplittableRandom drng = new SplittableRandom(ds);

                for (int attempt = 0; attempt < DECOR_ATTEMPTS; attempt++) {
                    if (drng.nextDouble() >= DECOR_CHANCE) continue;

                    // Random origin; the cluster grows toward +x/+z from here.
                    int lx = drng.nextInt(32);
                    int lz = drng.nextInt(32);
                    int worldX = (cx << 5) + lx;
                    int worldZ = (cz << 5) + lz;

                    // This is the cached height at the origin cell, taken before pad levelling,
                    // not the height now written in the chunk.
                    int surfaceY = surfaceCache[lx + 1][lz + 1];

                    // Local slope (reuse same metric as main column generation).
                    int hL = surfaceCache[lx][lz + 1];
                    int hR = surfaceCache[lx + 2][lz + 1];
                    int hD = surfaceCache[lx + 1][lz];
                    int hU = surfaceCache[lx + 1][lz + 2];
                    int slope = Math.max(Math.abs(hL - surfaceY), Math.abs(hR - surfaceY));
                    slope = Math.max(slope, Math.abs(hD - surfaceY));
                    slope = Math.max(slope, Math.abs(hU - surfaceY));

                    boolean isCliff = slope >= 3;

                    // Re-derive slab mask (same thresholds as main generation).
                    double slabBase = SimplexNoise.INSTANCE.get(seed, seedSlab, worldX * SLAB_PATCH_SCALE, worldZ * SLAB_PATCH_SCALE);
                    double slabMask = IlumWorldGenUtils.smoothstep(-0.1, 0.3, slabBase);
                    double slabEdge = SimplexNoise.INSTANCE.get(seed, seedSlab ^ 0x9E3779B9, worldX * SLAB_EDGE_SCALE, worldZ * SLAB_EDGE_SCALE);
                    double slabEdgeMask = IlumWorldGenUtils.smoothstep(-0.35, 0.35, slabEdge);
                    boolean placeSlab = !isCliff && (slabMask * 0.85 + slabEdgeMask * 0.15) > 0.55;

                    // Recompute canyon mask to decide if we're in a strong canyon (for deeper/bigger piles).
                    double cxn0 = SimplexNoise.INSTANCE.get(seed, seedCanyon, worldX * CANYON_SCALE, worldZ * CANYON_SCALE);
                    double cxnX4 = SimplexNoise.INSTANCE.get(seed, seedCanyon, (worldX + 4) * CANYON_SCALE, worldZ * CANYON_SCALE);
                    double cxnX_4 = SimplexNoise.INSTANCE.get(seed, seedCanyon, (worldX - 4) * CANYON_SCALE, worldZ * CANYON_SCALE);
                    double cxnZ4 = SimplexNoise.INSTANCE.get(seed, seedCanyon, worldX * CANYON_SCALE, (worldZ + 4) * CANYON_SCALE);
                    double cxnZ_4 = SimplexNoise.INSTANCE.get(seed, seedCanyon, worldX * CANYON_SCALE, (worldZ - 4) * CANYON_SCALE);
                    double cxnX5 = SimplexNoise.INSTANCE.get(seed, seedCanyon, (worldX + 5) * CANYON_SCALE, worldZ * CANYON_SCALE);
                    double cxnX_5 = SimplexNoise.INSTANCE.get(seed, seedCanyon, (worldX - 5) * CANYON_SCALE, worldZ * CANYON_SCALE);
                    double cxnZ5 = SimplexNoise.INSTANCE.get(seed, seedCanyon, worldX * CANYON_SCALE, (worldZ + 5) * CANYON_SCALE);
                    double cxnZ_5 = SimplexNoise.INSTANCE.get(seed, seedCanyon, worldX * CANYON_SCALE, (worldZ - 5) * CANYON_SCALE);
                    double canyonRidge = 1.0 - Math.min(1.0, Math.abs(cxn0));
                    canyonRidge = Math.max(canyonRidge, 1.0 - Math.min(1.0, Math.abs(cxnX4)));
                    canyonRidge = Math.max(canyonRidge, 1.0 - Math.min(1.0, Math.abs(cxnX_4)));
                    canyonRidge = Math.max(canyonRidge, 1.0 - Math.min(1.0, Math.abs(cxnZ4)));
                    canyonRidge = Math.max(canyonRidge, 1.0 - Math.min(1.0, Math.abs(cxnZ_4)));
                    canyonRidge = Math.max(canyonRidge, 1.0 - Math.min(1.0, Math.abs(cxnX5)));
                    canyonRidge = Math.max(canyonRidge, 1.0 - Math.min(1.0, Math.abs(cxnX_5)));
                    canyonRidge = Math.max(canyonRidge, 1.0 - Math.min(1.0, Math.abs(cxnZ5)));
                    canyonRidge = Math.max(canyonRidge, 1.0 - Math.min(1.0, Math.abs(cxnZ_5)));
                    canyonRidge = canyonRidge * canyonRidge * canyonRidge * canyonRidge * canyonRidge * canyonRidge * canyonRidge;
                    double canyonMask = IlumWorldGenUtils.smoothstep(0.55, 0.9, canyonRidge);
                    // strongCanyon sets both the cluster size and whether canyon ice replaces
                    // rubble and bushes.
                    boolean strongCanyon = canyonMask > 0.55;

                    // Don't place on cliffs / slabs / steep terrain.
                    if (isCliff || placeSlab || slope > 2) continue;

                    // Depth below baseline: used to bias bigger features deeper in canyons.
                    int depthBelowBase = baseHeight - surfaceY;
                    // With baseHeight 70, lowlands means a surface of 52 or lower and deepLowlands
                    // 38 or lower.
                    boolean lowlands = depthBelowBase >= 18;
                    boolean deepLowlands = depthBelowBase >= 32;

                    // Pick decoration "size" as a footprint width (dx/dz loops), capped at 8.
                    int group;
                    // Example: a deep-canyon cell with patch 0.6 gets 3 + floor(3.0) = 6. Without
                    // a strong patch the RNG gives 5, 4 or 3 with chances of 45%, 40% and 15%.
                    if (strongCanyon && deepLowlands) {
                        // Noise patches give larger clusters; elsewhere pick 3..5 at random.
                        double patchN = SimplexNoise.INSTANCE.get(seed, seedCanyon ^ 0x517CC1B7, worldX * (1.0 / 26.0), worldZ * (1.0 / 26.0));
                        double patch = IlumWorldGenUtils.smoothstep(0.05, 0.75, patchN);
                        if (patch > 0.45) {
                            group = 3 + (int) Math.floor(IlumWorldGenUtils.clamp01(patch) * 5.0); // 3..8
                        } else {
                            double r = drng.nextDouble();
                            group = (r < 0.45) ? 5 : (r < 0.85) ? 4 : 3;
                        }
                    } else if (strongCanyon && lowlands) {
                        double r = drng.nextDouble();
                        // 60% of these clusters are 3 wide, 30% are 2 wide and 10% are single
                        // blocks.
                        group = (r < 0.60) ? 3 : (r < 0.90) ? 2 : 1;
                    } else {
                        // Elsewhere a 2x2 cluster forms with chance 0.70 in a strong canyon or
                        // 0.40 otherwise; the rest are single blocks.
                        group = (drng.nextDouble() < (strongCanyon ? 0.70 : 0.40)) ? 2 : 1;
                    }
                    if (group > 8) group = 8;

                    // Shrink the cluster so it stays inside this chunk (it only expands toward +x/+z from the origin).
                    if (group >= 8 && (lx > 24 || lz > 24)) group = 7;
                    // The cascade keeps lx + group and lz + group at most 32. Example: lx 27 with
                    // group 8 drops to 7, 6, then 5 and stops because 27 > 27 is false, so cells
                    // 27..31 are used.
                    if (group == 7 && (lx > 25 || lz > 25)) group = 6;
                    if (group == 6 && (lx > 26 || lz > 26)) group = 5;
                    if (group == 5 && (lx > 27 || lz > 27)) group = 4;
                    if (group == 4 && (lx > 28 || lz > 28)) group = 3;
                    if (group == 3 && (lx > 29 || lz > 29)) group = 2;
                    if (group == 2 && (lx > 30 || lz > 30)) group = 1;

                    // Canyon theme: allow icicles/stalactites inside strong canyons.
                    boolean canCanyonIce = (iciclesId >= 0) || (stalactiteLargeId >= 0);
                    // Because && short-circuits, the ice roll is drawn only when the two earlier
                    // conditions hold; this decides which later draws each attempt consumes.
                    boolean useCanyonIce = strongCanyon && canCanyonIce && (drng.nextDouble() < 0.75);

                    for (int dx = 0; dx < group; dx++) {
                        for (int dz = 0; dz < group; dz++) {
                            int px = lx + dx;
                            int pz = lz + dz;

                            // Find the topmost non-air block under this cell, scanning down up to 20 blocks.
                            int scanY = Math.min(surfaceY + 6, 318);
                            // Scanning from 6 above the origin height, and reading the chunk
                            // itself, catches neighbouring cells that sit slightly higher and any
                            // change in that range made by the pad, caves or earlier clusters.
                            // Example: surfaceY 70 scans y 76 down to 56.
                            int groundY = -1;
                            for (int y = scanY; y >= Math.max(0, scanY - 20); y--) {
                                int id = generatedBlockChunk.getBlock(px, y, pz);
                                if (id != airId) {
                                    groundY = y;
                                    break;
                                }
                            }
                            // With no solid block in those 21 layers, nothing is placed in this
                            // cell.
                            if (groundY < 0) continue;

                            int decoY = groundY + 1;
                            if (decoY < 0 || decoY >= 320) continue;
                            // Decor goes only into an empty cell above the ground, so clusters
                            // never replace blocks, earlier decor included.
                            if (generatedBlockChunk.getBlock(px, decoY, pz) != airId) continue;

                            int id;
                            if (useCanyonIce) {
                                if (iciclesId >= 0 && stalactiteLargeId >= 0) {
                                    // Bigger props deeper in canyons.
                                    double pLarge = deepLowlands ? 0.85 : lowlands ? 0.70 : 0.55;
                                    id = (drng.nextDouble() < pLarge) ? stalactiteLargeId : iciclesId;
                                } else {
                                    // When only one of the two assets is present, that one is used
                                    // every time.
                                    id = (iciclesId >= 0) ? iciclesId : stalactiteLargeId;
                                }
                            } else {
                                // Prefer snow rubble most of the time; sprinkle bushes occasionally.
                                boolean placeRubble = drng.nextDouble() < 0.60;
                                if (placeRubble) {
                                    // Rubble takes 60% of cells, split 55% medium and 45% small;
                                    // bushes take 40%, split 55% snowy and 45% sharp.
                                    id = (drng.nextDouble() < 0.55) ? rubbleIceMediumId : rubbleIceId;
                                } else {
                                    id = (drng.nextDouble() < 0.55) ? bushSnowId : bushSharpId;
                                }
                            }

                            if (id >= 0) {
                                generatedBlockChunk.setBlock(px, decoY, pz, id, 0, 0);
                            }
                        }
                    }
                }
            }

            // No entities are generated; the chunk gets an empty entity chunk and fresh sections
            // from GeneratedChunk.makeSections().
            GeneratedEntityChunk generatedEntityChunk = new GeneratedEntityChunk();
            Holder<ChunkStore>[] sections = GeneratedChunk.makeSections();

            // All work finishes before this returns, so the future is already complete when the
            // caller receives it.
            return CompletableFuture.completedFuture(
                    new GeneratedChunk(generatedBlockChunk, generatedEntityChunk, sections)
            );
        }
    }
}
