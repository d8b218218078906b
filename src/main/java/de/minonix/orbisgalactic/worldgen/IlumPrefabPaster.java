/*
 * Pastes Ilum surface prefabs into chunks during generation: ice spikes, kyber ore nodes, a small
 * temple and a yeti cave. Every choice is drawn from a SplittableRandom seeded from the world
 * seed, a salt and chunk or region coordinates, so placement repeats for the same seed. Small
 * prefabs are placed whole inside one chunk after checks on that chunk's own heights. The yeti
 * cave is placed once per 6×6-chunk region from heights computed from the seed rather than read
 * from blocks, so each overlapping chunk computes the same placement and writes only its own
 * slice. Prefab JSON is read from the classpath once per id under a lock and cached, and every
 * entry point does nothing unless isEligibleIlumChunk accepts the chunk.
 */
package de.minonix.orbisgalactic.worldgen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.builtin.blockspawner.state.BlockSpawner;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.blocktype.component.BlockPhysics;
import com.hypixel.hytale.server.core.prefab.PrefabRotation;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.worldgen.chunk.ChunkGenerator;

import de.minonix.orbisgalactic.Main;
import de.minonix.orbisgalactic.OrbisGalacticLogger;
import de.minonix.orbisgalactic.util.ChunkAccess;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class IlumPrefabPaster {
    private IlumPrefabPaster() {}

    /**
     * Candidate ids for the ice-spike roll; tryPasteSurfacePrefab picks one uniformly with
     * nextInt(length), so adding an entry changes which variant existing seeds pick.
     */
    public static final String[] ICE_SPIKE_PREFAB_IDS = new String[]{
        "Orbis_Galactic_Ice_Spike_Centered.prefab",
        "Orbis_Galactic_Ice_Spike_Twin.prefab",
        "Orbis_Galactic_Ice_Spike_Angled_Variation_1.prefab",
        "Orbis_Galactic_Ice_Spike_Angled_Variation_2.prefab",
        "Orbis_Galactic_Ice_Spike_Massive_Variation_1.prefab",
        "Orbis_Galactic_Ice_Spike_Massive_Variation_2.prefab",
        "Orbis_Galactic_Ice_Spike_Multiple_Variation_1.prefab"
    };
    /**
     * Candidate ids for the kyber ore roll, picked uniformly in the same way as the ice spikes.
     */
    public static final String[] KYBER_ORE_NODE_PREFAB_IDS = new String[]{
        "Orbis_Galactic_Kyber_Ore_Node_Variation_1.prefab",
        "Orbis_Galactic_Kyber_Ore_Node_Variation_2.prefab",
        "Orbis_Galactic_Kyber_Ore_Node_Variation_3.prefab",
        "Orbis_Galactic_Kyber_Ore_Node_Variation_4.prefab",
        "Orbis_Galactic_Kyber_Ore_Node_Variation_5.prefab"
    };
    public static final String[] ILUM_TEMPLE_PREFAB_IDS = new String[]{
        "Ilum_Temple_Small.prefab"
    };

    /**
     * Also listed in shouldPasteEmptyBlocks, which makes this prefab's "Empty"/"Air" cells
     * overwrite terrain with air.
     */
    private static final String ILUM_TEMPLE_SMALL_PREFAB_ID = "Ilum_Temple_Small.prefab";
    private static final String ILUM_YETI_CAVE_PREFAB_ID = "Ilum_Yeti_Cave.prefab";

    /**
     * The seed increment SplittableRandom adds before mixing;
     * isBestLargePrefabRegionInNeighborhood uses it to predict a neighbour region's first roll
     * without building a generator.
     */
    private static final long SPLITTABLE_GOLDEN_GAMMA = 0x9E3779B97F4A7C15L;
    /**
     * Passed as the settings argument of ChunkAccess.setBlock for blocks that isStateful rejects;
     * PRELOAD_STATEFUL_SET_BLOCK_SETTINGS is used for the rest.
     */
    private static final int PRELOAD_FAST_SET_BLOCK_SETTINGS = 543;
    private static final int PRELOAD_STATEFUL_SET_BLOCK_SETTINGS = 796;
    /**
     * Used when the plugin or its config cannot supply a chance; getYetiCaveSpawnChance clamps
     * whichever value wins to 0..1.
     */
    private static final double DEFAULT_YETI_CAVE_REGION_SPAWN_CHANCE = 0.35;

    /**
     * A region is 6×6 chunks, i.e. 192×192 blocks; the cave's rotated footprint must fit inside
     * one region.
     */
    private static final int YETI_CAVE_REGION_SIZE_CHUNKS = 6;
    /**
     * Neighbour radius in regions for the spacing check: 1 means the 8 surrounding regions compete
     * with this one.
     */
    private static final int YETI_CAVE_MIN_REGION_SEPARATION = 1;
    private static final long YETI_CAVE_REGION_SALT = 6432640316876210518L;
    private static final long YETI_CAVE_SPACING_SALT = 6432640316877262913L;
    /**
     * The remaining constants tune computeLargeSurfacePlacement and evaluateLargePrefabSurface;
     * the min/max surface Y range applies both to the centre sample and to the median of the
     * footprint grid.
     */
    private static final int YETI_CAVE_MAX_PLACEMENT_TRIES = 6;
    private static final int YETI_CAVE_MAX_LOCAL_SLOPE = 4;
    private static final int YETI_CAVE_MAX_FOOTPRINT_DELTA = 10;
    private static final int YETI_CAVE_BURY_MIN = 2;
    private static final int YETI_CAVE_BURY_MAX = 4;
    /**
     * Samples per axis of the footprint height grid, so 5 gives 25 height lookups per attempt.
     */
    private static final int YETI_CAVE_SAMPLE_GRID = 5;
    private static final int YETI_CAVE_MIN_SURFACE_Y = 45;
    private static final int YETI_CAVE_MAX_SURFACE_Y = 190;

    /**
     * Negative means not resolved yet; volatile so a resolved chance written by one thread is seen
     * by others. Once set it is never re-read from config.
     */
    private static volatile double CACHED_YETI_CAVE_SPAWN_CHANCE = -1.0;

    /**
     * Pastes at most one ice spike in this chunk, with the same parameters the combined entry
     * point uses.
     */
    public static void tryPasteIlumIceSpikePrefab(@Nonnull ChunkAccess chunk, int worldSeed) {
        if (!isEligibleIlumChunk(chunk)) return;
        // Reads as: 10% of chunks roll a spike, up to 4 placement tries, centre slope at most 3,
        // footprint corner spread at most 6, buried 2 or 3 blocks.
        tryPasteSurfacePrefab(chunk, worldSeed, -6867493741428119671L, ICE_SPIKE_PREFAB_IDS, 0.10, 4, 3, 6, 2, 3);
    }

    public static void tryPasteIlumKyberOrePrefab(@Nonnull ChunkAccess chunk, int worldSeed) {
        if (!isEligibleIlumChunk(chunk)) return;
        // Kyber nodes: 1.25% of chunks, 2 tries, slope at most 2, corner spread at most 4, buried
        // 1 or 2 blocks.
        tryPasteSurfacePrefab(chunk, worldSeed, 2246800662264969608L, KYBER_ORE_NODE_PREFAB_IDS, 0.0125, 2, 2, 4, 1, 2);
    }

    public static void tryPasteIlumTemplePrefab(@Nonnull ChunkAccess chunk, int worldSeed) {
        if (!isEligibleIlumChunk(chunk)) return;
        // Temple: a 1/124 chance (about 0.8%), 4 tries, slope at most 2, corner spread at most 4
        // and no burying, since buryMin and buryMax are both 0.
        tryPasteSurfacePrefab(chunk, worldSeed, 7802952425835270285L, ILUM_TEMPLE_PREFAB_IDS, 1.0 / 124.0, 4, 2, 4, 0, 0);
    }

    public static void tryPasteIlumYetiCavePrefab(@Nonnull ChunkAccess chunk, int worldSeed) {
        if (!isEligibleIlumChunk(chunk)) return;
        // Pastes only the part of a region-level yeti cave that overlaps this chunk; whether the
        // cave exists is decided per region, not per chunk.
        tryPasteLargeSurfacePrefab(chunk, worldSeed, ILUM_YETI_CAVE_PREFAB_ID, YETI_CAVE_REGION_SIZE_CHUNKS, YETI_CAVE_REGION_SALT, YETI_CAVE_SPACING_SALT, getYetiCaveSpawnChance(), YETI_CAVE_MIN_REGION_SEPARATION, YETI_CAVE_MAX_PLACEMENT_TRIES, YETI_CAVE_MAX_LOCAL_SLOPE, YETI_CAVE_MAX_FOOTPRINT_DELTA, YETI_CAVE_BURY_MIN, YETI_CAVE_BURY_MAX);
    }

    /**
     * Runs all four placements on one chunk. Each uses its own salt, so one roll does not shift
     * another, but a later paste can overwrite blocks written by an earlier one in the same chunk.
     */
    public static void tryPasteIlumPrefabs(@Nonnull ChunkAccess chunk, int worldSeed) {
        if (!isEligibleIlumChunk(chunk)) return;
        tryPasteSurfacePrefab(chunk, worldSeed, -6867493741428119671L, ICE_SPIKE_PREFAB_IDS, 0.10, 4, 3, 6, 2, 3);
        tryPasteSurfacePrefab(chunk, worldSeed, 2246800662264969608L, KYBER_ORE_NODE_PREFAB_IDS, 0.0125, 2, 2, 4, 1, 2);
        tryPasteSurfacePrefab(chunk, worldSeed, 7802952425835270285L, ILUM_TEMPLE_PREFAB_IDS, 1.0 / 124.0, 4, 2, 4, 0, 0);
        tryPasteLargeSurfacePrefab(chunk, worldSeed, ILUM_YETI_CAVE_PREFAB_ID, YETI_CAVE_REGION_SIZE_CHUNKS, YETI_CAVE_REGION_SALT, YETI_CAVE_SPACING_SALT, getYetiCaveSpawnChance(), YETI_CAVE_MIN_REGION_SEPARATION, YETI_CAVE_MAX_PLACEMENT_TRIES, YETI_CAVE_MAX_LOCAL_SLOPE, YETI_CAVE_MAX_FOOTPRINT_DELTA, YETI_CAVE_BURY_MIN, YETI_CAVE_BURY_MAX);
    }

    /**
     * Guards both maps below; getOrLoadPrefab reads and writes them only while holding this lock.
     */
    private static final Object PREFAB_LOCK = new Object();
    /**
     * Successfully parsed prefabs by id; created lazily inside the lock.
     */
    @Nullable
    private static volatile Map<String, LoadedPrefab> CACHED_PREFABS;
    /**
     * Ids whose load has already run, success or not, so a missing or broken prefab is looked up
     * and logged only once.
     */
    private static volatile Map<String, Boolean> PREFAB_LOAD_ATTEMPTED;

    /**
     * Returns the cached prefab, or loads it on the first request for that id. A failed load is
     * recorded in PREFAB_LOAD_ATTEMPTED and returns null on every later call without retrying.
     * Loading happens inside the lock, so concurrent callers wait for the first parse.
     */
    @Nullable
    private static LoadedPrefab getOrLoadPrefab(@Nonnull String prefabId) {
        synchronized (PREFAB_LOCK) {
            if (CACHED_PREFABS == null) {
                CACHED_PREFABS = new HashMap<>();
            }
            if (PREFAB_LOAD_ATTEMPTED == null) {
                PREFAB_LOAD_ATTEMPTED = new HashMap<>();
            }

            LoadedPrefab cached = CACHED_PREFABS.get(prefabId);
            if (cached != null) {
                return cached;
            }

            if (Boolean.TRUE.equals(PREFAB_LOAD_ATTEMPTED.get(prefabId))) {
                return null;
            }

            // Marked before loading so a load that throws or returns null still counts as
            // attempted.
            PREFAB_LOAD_ATTEMPTED.put(prefabId, true);

            LoadedPrefab loaded = loadPrefabJson(prefabId);
            if (loaded != null) {
                CACHED_PREFABS.put(prefabId, loaded);
            }

            return loaded;
        }
    }

    /**
     * A chunk qualifies only if it has a world, that world's config uses IlumWorldGenProvider, and
     * the chunk store's generator is not the built-in ChunkGenerator.
     */
    private static boolean isEligibleIlumChunk(@Nonnull ChunkAccess chunk) {
        if (chunk.getWorld() == null) return false;
        if (!(chunk.getWorld().getWorldConfig().getWorldGenProvider() instanceof IlumWorldGenProvider)) {
            return false;
        }
        return !(chunk.getWorld().getChunkStore().getGenerator() instanceof ChunkGenerator);
    }

    /**
     * Resolves the yeti cave chance once: the config value if the plugin and config manager exist,
     * else the default. Any throwable while reading config also falls back to the default. Two
     * threads may both resolve on first use, but both write the same clamped value.
     */
    private static double getYetiCaveSpawnChance() {
        double cached = CACHED_YETI_CAVE_SPAWN_CHANCE;
        if (cached >= 0.0) {
            return cached;
        }

        double resolved = DEFAULT_YETI_CAVE_REGION_SPAWN_CHANCE;
        try {
            Main plugin = Main.get();
            if (plugin != null && plugin.getConfigManager() != null) {
                resolved = plugin.getConfigManager().getIlumConfig().getYetiCaveSpawnChance();
            }
        } catch (Throwable ignored) {
        }

        // Clamping also ensures the cached value is at least 0, so the next call takes the fast
        // path above.
        if (resolved < 0.0) resolved = 0.0;
        if (resolved > 1.0) resolved = 1.0;
        CACHED_YETI_CAVE_SPAWN_CHANCE = resolved;
        return resolved;
    }

    /**
     * Axis-aligned bounds of a prefab's footprint after rotation, relative to its anchor.
     */
    private static final class RotBounds {
        final int minX, maxX, minZ, maxZ;

        private RotBounds(int minX, int maxX, int minZ, int maxZ) {
            this.minX = minX;
            this.maxX = maxX;
            this.minZ = minZ;
            this.maxZ = maxZ;
        }
    }

    /**
     * Everything needed to paste one region's cave slice into any chunk: the anchor in world
     * space, the paste height, the rotated world-space footprint, the prefab origin (base) for
     * entity spawning and a stable id for those entities.
     */
    private static final class LargeSurfacePlacement {
        final int anchorWorldX;
        final int pasteY;
        final int anchorWorldZ;
        final int baseX, baseY, baseZ;
        final int rot;
        final int minWorldX, maxWorldX, minWorldZ, maxWorldZ;
        final int worldgenId;
        @Nonnull
        final PrefabRotation prefabRotation;

        private LargeSurfacePlacement(int anchorWorldX,
                                      int pasteY,
                                      int anchorWorldZ,
                                      int baseX,
                                      int baseY,
                                      int baseZ,
                                      int rot,
                                      int minWorldX,
                                      int maxWorldX,
                                      int minWorldZ,
                                      int maxWorldZ,
                                      int worldgenId,
                                      @Nonnull PrefabRotation prefabRotation) {
            this.anchorWorldX = anchorWorldX;
            this.pasteY = pasteY;
            this.anchorWorldZ = anchorWorldZ;
            this.baseX = baseX;
            this.baseY = baseY;
            this.baseZ = baseZ;
            this.rot = rot;
            this.minWorldX = minWorldX;
            this.maxWorldX = maxWorldX;
            this.minWorldZ = minWorldZ;
            this.maxWorldZ = maxWorldZ;
            this.worldgenId = worldgenId;
            this.prefabRotation = prefabRotation;
        }
    }

    /**
     * Rotates the four corners of the anchor-relative footprint and takes their min and max.
     * Example: X -2..3, Z 0..4 with rot 1 maps (x,z) to (-z,x), giving X -4..0 and Z -2..3. Four
     * corners suffice because the rotations are by quarter turns.
     */
    private static RotBounds rotatedBounds(int relMinX, int relMaxX, int relMinZ, int relMaxZ, int rot) {
        int[] xs = new int[4];
        int[] zs = new int[4];
        int x0 = relMinX, x1 = relMaxX, z0 = relMinZ, z1 = relMaxZ;
        xs[0] = pasteRotX(x0, z0, rot); zs[0] = pasteRotZ(x0, z0, rot);
        xs[1] = pasteRotX(x0, z1, rot); zs[1] = pasteRotZ(x0, z1, rot);
        xs[2] = pasteRotX(x1, z0, rot); zs[2] = pasteRotZ(x1, z0, rot);
        xs[3] = pasteRotX(x1, z1, rot); zs[3] = pasteRotZ(x1, z1, rot);

        int minX = xs[0], maxX = xs[0], minZ = zs[0], maxZ = zs[0];
        for (int i = 1; i < 4; i++) {
            if (xs[i] < minX) minX = xs[i];
            if (xs[i] > maxX) maxX = xs[i];
            if (zs[i] < minZ) minZ = zs[i];
            if (zs[i] > maxZ) maxZ = zs[i];
        }
        return new RotBounds(minX, maxX, minZ, maxZ);
    }

    /**
     * Tries to place one prefab from prefabIds entirely inside this 32×32 chunk. One seeded
     * generator drives, in order, the spawn roll, the prefab pick and, per attempt, rotation,
     * anchor and bury depth. The first attempt that passes the height checks writes its blocks,
     * spawns entities and ends the call; failed attempts move on to the next try.
     */
    private static void tryPasteSurfacePrefab(@Nonnull ChunkAccess chunk,
                                              int worldSeed,
                                              long salt,
                                              @Nonnull String[] prefabIds,
                                              double spawnRate,
                                              int maxTries,
                                              int maxLocalSlope,
                                              int maxFootprintDelta,
                                              int buryMin,
                                              int buryMax) {
        if (prefabIds.length == 0) return;

        long index = chunk.getIndex();
        // The world seed sits in the high 32 bits and is XORed with the chunk index and salt, so
        // each prefab family gets an independent, repeatable stream per chunk.
        long s = ((long) worldSeed << 32) ^ index ^ salt;
        s = WorldgenMathSupport.mix64(s);
        SplittableRandom rng = new SplittableRandom(s);

        // Example: with spawnRate 0.10, a draw of 0.42 returns here and a draw of 0.07 goes on;
        // about 10% of chunks continue.
        if (rng.nextDouble() > spawnRate) return;

        String prefabId = prefabIds[rng.nextInt(prefabIds.length)];
        LoadedPrefab prefab = getOrLoadPrefab(prefabId);
        if (prefab == null || prefab.blocks.isEmpty()) return;

        boolean pasteEmptyBlocks = shouldPasteEmptyBlocks(prefabId);

        // Cells whose id equals this index are never written as non-empty blocks; if "Air" is not
        // registered, id 0 stands in.
        int airId = BlockType.getAssetMap().getIndex("Air");
        if (airId < 0) airId = 0;

        // Per-call memo of id to BlockType, so repeated ids in a prefab look up the asset map only
        // once.
        HashMap<Integer, BlockType> blockTypeCache = new HashMap<>();

        int cx = chunk.getX();
        int cz = chunk.getZ();
        // Shifting by 5 multiplies by 32, the chunk width; chunk -1 starts at world X -32.
        int chunkMinX = cx << 5;
        int chunkMinZ = cz << 5;

        for (int attempt = 0; attempt < maxTries; attempt++) {
            int rot = rng.nextInt(4);
            PrefabRotation prefabRotation = toPrefabRotation(rot);

            int relMinX0 = prefab.minX - prefab.anchorX;
            int relMaxX0 = prefab.maxX - prefab.anchorX;
            int relMinZ0 = prefab.minZ - prefab.anchorZ;
            int relMaxZ0 = prefab.maxZ - prefab.anchorZ;

            RotBounds rb = rotatedBounds(relMinX0, relMaxX0, relMinZ0, relMaxZ0, rot);

            // Anchor range that keeps the whole rotated footprint in local 0..31. Example: rotated
            // X -2..3 allows anchors 2..28.
            int anchorMinX = -rb.minX;
            int anchorMaxX = 31 - rb.maxX;
            int anchorMinZ = -rb.minZ;
            int anchorMaxZ = 31 - rb.maxZ;

            // The footprint is wider than a chunk in this rotation; the whole call stops here
            // rather than trying another rotation.
            if (anchorMinX > anchorMaxX || anchorMinZ > anchorMaxZ) {
                return;
            }

            int anchorLocalX = anchorMinX + rng.nextInt((anchorMaxX - anchorMinX + 1));
            int anchorLocalZ = anchorMinZ + rng.nextInt((anchorMaxZ - anchorMinZ + 1));

            // Anchors are also kept within 2..29 so the ±1 slope probes below fall at local 1..30;
            // an anchor outside that range costs one attempt.
            if (anchorLocalX < 2 || anchorLocalX > 29 || anchorLocalZ < 2 || anchorLocalZ > 29) {
                continue;
            }

            int worldX = chunkMinX + anchorLocalX;
            int worldZ = chunkMinZ + anchorLocalZ;

            // Rejects anchors whose surface block reads as air.
            int surfaceY = chunk.getHeight(worldX, worldZ);
            int top = chunk.getBlock(worldX, surfaceY, worldZ);
            if (top == airId) continue;

            int hL = chunk.getHeight(worldX - 1, worldZ);
            int hR = chunk.getHeight(worldX + 1, worldZ);
            int hD = chunk.getHeight(worldX, worldZ - 1);
            int hU = chunk.getHeight(worldX, worldZ + 1);

            // Slope is the largest height step from the anchor to its four direct neighbours; for
            // example heights 64 at the anchor and 61 to the left give slope 3, which ice spikes
            // accept and kyber nodes reject.
            int slope = Math.max(Math.abs(hL - surfaceY), Math.abs(hR - surfaceY));
            slope = Math.max(slope, Math.abs(hD - surfaceY));
            slope = Math.max(slope, Math.abs(hU - surfaceY));
            if (slope > maxLocalSlope) continue;

            int fx0 = worldX + rb.minX;
            int fx1 = worldX + rb.maxX;
            int fz0 = worldZ + rb.minZ;
            int fz1 = worldZ + rb.maxZ;

            // Flatness is judged only at the four rotated footprint corners, not at every column
            // under the prefab.
            int s00 = chunk.getHeight(fx0, fz0);
            int s10 = chunk.getHeight(fx1, fz0);
            int s01 = chunk.getHeight(fx0, fz1);
            int s11 = chunk.getHeight(fx1, fz1);

            int minH = Math.min(Math.min(s00, s10), Math.min(s01, s11));
            int maxH = Math.max(Math.max(s00, s10), Math.max(s01, s11));

            if (maxH - minH > maxFootprintDelta) continue;

            // Picks a bury depth in buryMin..buryMax; Math.max(1, ...) keeps nextInt's bound
            // positive, so 0..0 gives nextInt(1), which is always 0. Example: 2..3 gives
            // nextInt(2), so depth 2 or 3.
            int bury = buryMin + rng.nextInt(Math.max(1, buryMax - buryMin + 1));
            // The anchor's row lands this many blocks below the surface, but never below Y 1.
            int pasteY = Math.max(1, surfaceY - bury);

            int anchorWorldX = chunkMinX + anchorLocalX;
            int anchorWorldZ = chunkMinZ + anchorLocalZ;

            for (PrefabBlock b : prefab.blocks) {
                // Block offsets are taken relative to the anchor before rotation, so the anchor
                // cell lands exactly on (anchorLocalX, pasteY, anchorLocalZ).
                int rx = b.x - prefab.anchorX;
                int ry = b.y - prefab.anchorY;
                int rz = b.z - prefab.anchorZ;

                int ox = pasteRotX(rx, rz, rot);
                int oz = pasteRotZ(rx, rz, rot);

                int lx = anchorLocalX + ox;
                int lz = anchorLocalZ + oz;

                // Limits writes to this chunk's 32×32 columns.
                if (lx < 0 || lx >= 32 || lz < 0 || lz >= 32) continue;

                int y = pasteY + ry;
                // Writes are also limited to Y 0..319.
                if (y < 0 || y >= 320) continue;

                int blockId = b.blockId;
                BlockType bt;
                // Empty cells become air only for prefabs listed in shouldPasteEmptyBlocks; for
                // others they are skipped and the terrain stays.
                if (b.empty) {
                    if (!pasteEmptyBlocks) continue;
                    blockId = airId;
                    bt = BlockType.EMPTY;
                } else {
                    // Negative ids and explicit air are skipped, so only real blocks replace
                    // terrain. An id missing from the asset map is still written, but with
                    // BlockType.EMPTY as its type.
                    if (blockId < 0 || blockId == airId) continue;
                    bt = blockTypeCache.get(blockId);
                    if (bt == null) {
                        bt = BlockType.getAssetMap().getAsset(blockId);
                        if (bt == null) bt = BlockType.EMPTY;
                        blockTypeCache.put(blockId, bt);
                    }
                }

                int rotIdx = b.rotation;
                int filler = b.filler;
                // The prefab's own rotation and filler values are remapped only when the placement
                // is turned; with rot 0 they are copied as stored.
                if (!b.empty && rot != 0) {
                    rotIdx = prefabRotation.getRotation(rotIdx);
                }
                if (filler != 0 && rot != 0) {
                    filler = prefabRotation.getFiller(filler);
                }
                int settings = isStateful(bt) ? PRELOAD_STATEFUL_SET_BLOCK_SETTINGS : PRELOAD_FAST_SET_BLOCK_SETTINGS;
                chunk.setBlock(chunkMinX + lx, y, chunkMinZ + lz, blockId, bt, rotIdx, filler, settings);

                // A spawner component is installed only on the main cell (filler 0); filler cells
                // and other blocks with a nonzero support value get that support value instead.
                if (b.blockSpawnerId != null && filler == 0) {
                    installBlockSpawnerState(chunk, chunkMinX + lx, y, chunkMinZ + lz, bt, rotIdx, b.blockSpawnerId);
                } else if (!b.empty && b.support != 0) {
                    setSupportValue(chunk, chunkMinX + lx, y, chunkMinZ + lz, b.support);
                }
            }

            // Because the turn is linear, base + rot(p) equals anchor + rot(p - anchor) for any
            // prefab cell p, so base is where the prefab's origin lands. Entity positions stored
            // relative to that origin can then be rotated and offset the same way as blocks.
            int baseX = anchorWorldX - pasteRotX(prefab.anchorX, prefab.anchorZ, rot);
            int baseY = pasteY - prefab.anchorY;
            int baseZ = anchorWorldZ - pasteRotZ(prefab.anchorX, prefab.anchorZ, rot);
            // Derived only from seed, salt, anchor and prefab id, so regenerating the same chunk
            // yields the same id for the spawned entities.
            int worldgenId = (int) WorldgenMathSupport.mix64((((long) worldSeed) << 32) ^ salt ^ (((long) anchorWorldX) << 32) ^ (anchorWorldZ & 0xFFFFFFFFL) ^ (prefabId.hashCode() & 0xFFFFFFFFL));
            PrefabEntitySupport.spawnAllEntitiesForPlacedPrefab(chunk, prefab.entityChunkIndex, baseX, baseY, baseZ, prefabRotation, worldgenId);

            return;
        }
    }

    /**
     * Loads the prefab, finds the region that owns this chunk and computes that region's
     * placement. If the region has a cave and its footprint overlaps this chunk, only this chunk's
     * part is pasted. The placement uses no chunk data, so every chunk it covers computes the same
     * result independently.
     */
    private static void tryPasteLargeSurfacePrefab(@Nonnull ChunkAccess chunk,
                                                   int worldSeed,
                                                   @Nonnull String prefabId,
                                                   int regionSizeChunks,
                                                   long regionSalt,
                                                   long spacingSalt,
                                                   double spawnChance,
                                                   int minRegionSeparation,
                                                   int maxPlacementTries,
                                                   int maxLocalSlope,
                                                   int maxFootprintDelta,
                                                   int buryMin,
                                                   int buryMax) {
        LoadedPrefab prefab = getOrLoadPrefab(prefabId);
        if (prefab == null || prefab.blocks.isEmpty()) return;

        // floorDiv keeps negative chunks in the right region: chunk -1 with size 6 is region -1,
        // where plain division would give 0.
        int regionX = Math.floorDiv(chunk.getX(), regionSizeChunks);
        int regionZ = Math.floorDiv(chunk.getZ(), regionSizeChunks);
        LargeSurfacePlacement placement = computeLargeSurfacePlacement(worldSeed, regionX, regionZ, prefabId, prefab, regionSizeChunks, regionSalt, spacingSalt, spawnChance, minRegionSeparation, maxPlacementTries, maxLocalSlope, maxFootprintDelta, buryMin, buryMax);
        if (placement == null || !isChunkIntersectingBounds(chunk, placement.minWorldX, placement.maxWorldX, placement.minWorldZ, placement.maxWorldZ)) {
            return;
        }

        pasteLargePrefabSlice(chunk, prefabId, prefab, placement);
    }

    /**
     * Decides whether a region holds the cave and where. The region seed depends only on world
     * seed, region coordinates and regionSalt; draws then come in a fixed order: spawn roll, then
     * per attempt rotation, anchor X, anchor Z and bury depth. Reordering these draws moves every
     * cave for the same seed. Returns null for no cave.
     */
    @Nullable
    private static LargeSurfacePlacement computeLargeSurfacePlacement(int worldSeed,
                                                                      int regionX,
                                                                      int regionZ,
                                                                      @Nonnull String prefabId,
                                                                      @Nonnull LoadedPrefab prefab,
                                                                      int regionSizeChunks,
                                                                      long regionSalt,
                                                                      long spacingSalt,
                                                                      double spawnChance,
                                                                      int minRegionSeparation,
                                                                      int maxPlacementTries,
                                                                      int maxLocalSlope,
                                                                      int maxFootprintDelta,
                                                                      int buryMin,
                                                                      int buryMax) {
        long s = ((long) worldSeed << 32) ^ ((long) regionX * 341873128712L) ^ ((long) regionZ * 132897987541L) ^ regionSalt;
        s = WorldgenMathSupport.mix64(s);
        SplittableRandom rng = new SplittableRandom(s);
        // This draw must stay the first one taken from rng, because neighbour checks predict it
        // from the seed alone.
        if (rng.nextDouble() > spawnChance) return null;

        // With separation r, this region must beat every rolling region in the (2r+1)×(2r+1)
        // square around it, so two adjacent regions never both get a cave.
        if (minRegionSeparation > 0) {
            long myPriority = WorldgenMathSupport.mix64(s ^ spacingSalt);
            if (!isBestLargePrefabRegionInNeighborhood(worldSeed, regionX, regionZ, myPriority, regionSalt, spacingSalt, minRegionSeparation, spawnChance)) {
                return null;
            }
        }

        int relMinX0 = prefab.minX - prefab.anchorX;
        int relMaxX0 = prefab.maxX - prefab.anchorX;
        int relMinZ0 = prefab.minZ - prefab.anchorZ;
        int relMaxZ0 = prefab.maxZ - prefab.anchorZ;

        // Example: region X 2 with 6-chunk regions covers world X 384..575.
        int regionMinWorldX = regionX * regionSizeChunks * 32;
        int regionMinWorldZ = regionZ * regionSizeChunks * 32;
        int regionMaxWorldX = regionMinWorldX + regionSizeChunks * 32 - 1;
        int regionMaxWorldZ = regionMinWorldZ + regionSizeChunks * 32 - 1;

        for (int attempt = 0; attempt < maxPlacementTries; attempt++) {
            int rot = rng.nextInt(4);
            RotBounds rb = rotatedBounds(relMinX0, relMaxX0, relMinZ0, relMaxZ0, rot);

            // The anchor range keeps the rotated footprint inside the region, so a cave never
            // reaches into a region that runs its own placement. If the footprint is too big for
            // this rotation, the region gets no cave at all.
            int anchorMinX = regionMinWorldX - rb.minX;
            int anchorMaxX = regionMaxWorldX - rb.maxX;
            int anchorMinZ = regionMinWorldZ - rb.minZ;
            int anchorMaxZ = regionMaxWorldZ - rb.maxZ;
            if (anchorMinX > anchorMaxX || anchorMinZ > anchorMaxZ) return null;

            int anchorWorldX = anchorMinX + rng.nextInt(anchorMaxX - anchorMinX + 1);
            int anchorWorldZ = anchorMinZ + rng.nextInt(anchorMaxZ - anchorMinZ + 1);

            // Heights come from getIlumSurfaceY, not from the chunk, so the result does not depend
            // on which chunks already exist.
            Integer surfaceY = evaluateLargePrefabSurface(worldSeed, anchorWorldX, anchorWorldZ, rb, maxLocalSlope, maxFootprintDelta);
            if (surfaceY == null) continue;

            // Same bury arithmetic as the small-prefab path; the depth is drawn only after a site
            // passes the checks.
            int bury = buryMin + rng.nextInt(Math.max(1, buryMax - buryMin + 1));
            int pasteY = Math.max(1, surfaceY - bury);
            int baseX = anchorWorldX - pasteRotX(prefab.anchorX, prefab.anchorZ, rot);
            int baseY = pasteY - prefab.anchorY;
            int baseZ = anchorWorldZ - pasteRotZ(prefab.anchorX, prefab.anchorZ, rot);
            // Used for the chunk-overlap test and to clip each slice.
            int minWorldX = anchorWorldX + rb.minX;
            int maxWorldX = anchorWorldX + rb.maxX;
            int minWorldZ = anchorWorldZ + rb.minZ;
            int maxWorldZ = anchorWorldZ + rb.maxZ;
            // Like the small-prefab id, but it also mixes in the rotation.
            int worldgenId = (int) WorldgenMathSupport.mix64((((long) worldSeed) << 32) ^ regionSalt ^ (((long) anchorWorldX) << 32) ^ (anchorWorldZ & 0xFFFFFFFFL) ^ (rot * 2654435769L) ^ (prefabId.hashCode() & 0xFFFFFFFFL));
            return new LargeSurfacePlacement(anchorWorldX, pasteY, anchorWorldZ, baseX, baseY, baseZ, rot, minWorldX, maxWorldX, minWorldZ, maxWorldZ, worldgenId, toPrefabRotation(rot));
        }

        return null;
    }

    /**
     * Returns false if any neighbour in the square passes its own spawn roll with a higher
     * priority, or with an equal priority and smaller coordinates (X first, then Z). That makes
     * the winner among neighbours unique. Neighbours are judged only by their roll and priority,
     * not by whether their own placement later succeeds.
     */
    private static boolean isBestLargePrefabRegionInNeighborhood(int worldSeed,
                                                                 int regionX,
                                                                 int regionZ,
                                                                 long myPriority,
                                                                 long regionSalt,
                                                                 long spacingSalt,
                                                                 int minRegionSeparation,
                                                                 double spawnChance) {
        for (int dx = -minRegionSeparation; dx <= minRegionSeparation; dx++) {
            for (int dz = -minRegionSeparation; dz <= minRegionSeparation; dz++) {
                if (dx == 0 && dz == 0) continue;

                int nx = regionX + dx;
                int nz = regionZ + dz;
                // Must match the seed formula in computeLargeSurfacePlacement, or a neighbour's
                // predicted roll would differ from the one it actually makes.
                long s = ((long) worldSeed << 32) ^ ((long) nx * 341873128712L) ^ ((long) nz * 132897987541L) ^ regionSalt;
                s = WorldgenMathSupport.mix64(s);
                // Reproduces the first nextDouble() of a SplittableRandom seeded with s
                double rnd = (WorldgenMathSupport.mix64(s + SPLITTABLE_GOLDEN_GAMMA) >>> 11) * 0x1.0p-53;
                if (rnd > spawnChance) continue;

                // Same derivation as myPriority for the current region, so priorities are compared
                // on equal terms.
                long priority = WorldgenMathSupport.mix64(s ^ spacingSalt);
                if (priority > myPriority) return false;
                if (priority == myPriority && (nx < regionX || (nx == regionX && nz < regionZ))) return false;
            }
        }
        return true;
    }

    /**
     * Returns the median surface height under a candidate footprint, or null if the site is out of
     * the allowed height band, too steep at its centre or too uneven across a 5×5 sample grid.
     */
    @Nullable
    private static Integer evaluateLargePrefabSurface(int worldSeed,
                                                      int anchorWorldX,
                                                      int anchorWorldZ,
                                                      @Nonnull RotBounds bounds,
                                                      int maxLocalSlope,
                                                      int maxFootprintDelta) {
        // Centre of the rotated bounds; integer division rounds toward zero, so bounds -3..0 give
        // -1.
        int centerWorldX = anchorWorldX + ((bounds.minX + bounds.maxX) / 2);
        int centerWorldZ = anchorWorldZ + ((bounds.minZ + bounds.maxZ) / 2);
        int centerY = getIlumSurfaceY(worldSeed, centerWorldX, centerWorldZ);
        if (centerY < YETI_CAVE_MIN_SURFACE_Y || centerY > YETI_CAVE_MAX_SURFACE_Y) return null;

        int hL = getIlumSurfaceY(worldSeed, centerWorldX - 1, centerWorldZ);
        int hR = getIlumSurfaceY(worldSeed, centerWorldX + 1, centerWorldZ);
        int hD = getIlumSurfaceY(worldSeed, centerWorldX, centerWorldZ - 1);
        int hU = getIlumSurfaceY(worldSeed, centerWorldX, centerWorldZ + 1);
        int slope = Math.max(Math.abs(hL - centerY), Math.abs(hR - centerY));
        slope = Math.max(slope, Math.abs(hD - centerY));
        slope = Math.max(slope, Math.abs(hU - centerY));
        if (slope > maxLocalSlope) return null;

        // Holds all 25 samples; the range check runs on min and max before sorting.
        int[] heights = new int[YETI_CAVE_SAMPLE_GRID * YETI_CAVE_SAMPLE_GRID];
        int count = 0;
        int minH = Integer.MAX_VALUE;
        int maxH = Integer.MIN_VALUE;
        int minWorldX = anchorWorldX + bounds.minX;
        int maxWorldX = anchorWorldX + bounds.maxX;
        int minWorldZ = anchorWorldZ + bounds.minZ;
        int maxWorldZ = anchorWorldZ + bounds.maxZ;

        for (int sx = 0; sx < YETI_CAVE_SAMPLE_GRID; sx++) {
            // Samples include both edges. Example: X 100..140 samples 100, 110, 120, 130 and 140.
            int sampleWorldX = sampleAxis(minWorldX, maxWorldX, sx, YETI_CAVE_SAMPLE_GRID - 1);
            for (int sz = 0; sz < YETI_CAVE_SAMPLE_GRID; sz++) {
                int sampleWorldZ = sampleAxis(minWorldZ, maxWorldZ, sz, YETI_CAVE_SAMPLE_GRID - 1);
                int h = getIlumSurfaceY(worldSeed, sampleWorldX, sampleWorldZ);
                heights[count++] = h;
                if (h < minH) minH = h;
                if (h > maxH) maxH = h;
            }
        }

        if (maxH - minH > maxFootprintDelta) return null;
        sortAscending(heights, count);
        // With 25 samples, count / 2 is 12, the middle value after sorting; the median then
        // becomes the paste surface.
        int median = heights[count / 2];
        if (median < YETI_CAVE_MIN_SURFACE_Y || median > YETI_CAVE_MAX_SURFACE_Y) return null;
        return median;
    }

    /**
     * Evenly spaced integer point along min..max, rounded toward min; returns min when there is a
     * single sample or the span is zero, which also prevents division by zero.
     */
    private static int sampleAxis(int min, int max, int index, int lastIndex) {
        if (lastIndex <= 0 || min == max) return min;
        return min + (((max - min) * index) / lastIndex);
    }

    /**
     * In-place insertion sort over the first size elements, enough for the 25-sample grid.
     */
    private static void sortAscending(@Nonnull int[] values, int size) {
        for (int i = 1; i < size; i++) {
            int value = values[i];
            int j = i - 1;
            while (j >= 0 && values[j] > value) {
                values[j + 1] = values[j];
                j--;
            }
            values[j + 1] = value;
        }
    }

    /**
     * Recomputes Ilum's terrain height at one column from the seed alone, with per-feature seeds
     * made by XORing the world seed and fixed noise scales. Its result is used only for planning
     * cave placement; pasting never checks it against the blocks actually in the chunk.
     */
    private static int getIlumSurfaceY(int worldSeed, int worldX, int worldZ) {
        int seedH0 = worldSeed ^ 0x9E3779B9;
        int seedH1 = worldSeed ^ 0x85EBCA6B;
        int seedCanyon = worldSeed ^ 0xC2B2AE35;
        int seedMountainMask = worldSeed ^ 0x165667B1;
        int seedWarp = worldSeed ^ 0x3C6EF372;
        int seedPlateau = worldSeed ^ 0x7F4A7C15;
        int seedBottomFloor = worldSeed ^ 0xA24BAED4;

        double HEIGHT_SCALE = 1.0 / 300.0;
        double DETAIL_SCALE = 1.0 / 70.0;
        double CANYON_SCALE = 1.0 / 260.0;
        double MOUNTAIN_MASK_SCALE = 1.0 / 900.0;
        double MOUNTAIN_SCALE = 1.0 / 380.0;
        double WARP_SCALE = 1.0 / 620.0;
        double PLATEAU_MASK_SCALE = 1.0 / 2600.0;
        double BOTTOM_FLOOR_SCALE = 1.0 / 120.0;

        return IlumWorldGenUtils.getSurfaceY(worldSeed, worldX, worldZ, IlumWorldGenProvider.BASE_HEIGHT, seedH0, seedH1, seedCanyon, seedMountainMask, seedWarp, seedPlateau, seedBottomFloor, HEIGHT_SCALE, DETAIL_SCALE, CANYON_SCALE, MOUNTAIN_SCALE, WARP_SCALE, PLATEAU_MASK_SCALE, MOUNTAIN_MASK_SCALE, BOTTOM_FLOOR_SCALE, 235, 120);
    }

    /**
     * Inclusive overlap test between this chunk's 32×32 columns and a world-space box. Example:
     * chunk X 3 covers 96..127, so a box 120..200 overlaps it and a box 128..200 does not.
     */
    private static boolean isChunkIntersectingBounds(@Nonnull ChunkAccess chunk,
                                                     int minWorldX,
                                                     int maxWorldX,
                                                     int minWorldZ,
                                                     int maxWorldZ) {
        int chunkMinX = chunk.getX() << 5;
        int chunkMinZ = chunk.getZ() << 5;
        int chunkMaxX = chunkMinX + 31;
        int chunkMaxZ = chunkMinZ + 31;
        return chunkMaxX >= minWorldX && chunkMinX <= maxWorldX && chunkMaxZ >= minWorldZ && chunkMinZ <= maxWorldZ;
    }

    /**
     * Writes the cells of a planned large prefab that fall in this chunk, with the same
     * empty-cell, air, rotation, filler, spawner and support rules as tryPasteSurfacePrefab.
     * Unlike that path, it works in world coordinates and clips each cell to the chunk. Entities
     * are handed the same base and worldgenId from every chunk the cave covers.
     */
    private static void pasteLargePrefabSlice(@Nonnull ChunkAccess chunk,
                                              @Nonnull String prefabId,
                                              @Nonnull LoadedPrefab prefab,
                                              @Nonnull LargeSurfacePlacement placement) {
        boolean pasteEmptyBlocks = shouldPasteEmptyBlocks(prefabId);
        int airId = BlockType.getAssetMap().getIndex("Air");
        if (airId < 0) airId = 0;
        HashMap<Integer, BlockType> blockTypeCache = new HashMap<>();

        int chunkMinX = chunk.getX() << 5;
        int chunkMinZ = chunk.getZ() << 5;
        int chunkMaxX = chunkMinX + 31;
        int chunkMaxZ = chunkMinZ + 31;

        for (PrefabBlock b : prefab.blocks) {
            int rx = b.x - prefab.anchorX;
            int ry = b.y - prefab.anchorY;
            int rz = b.z - prefab.anchorZ;

            int worldX = placement.anchorWorldX + pasteRotX(rx, rz, placement.rot);
            int worldZ = placement.anchorWorldZ + pasteRotZ(rx, rz, placement.rot);
            // Cells belonging to other chunks are left for those chunks' own calls.
            if (worldX < chunkMinX || worldX > chunkMaxX || worldZ < chunkMinZ || worldZ > chunkMaxZ) continue;

            int y = placement.pasteY + ry;
            if (y < 0 || y >= 320) continue;

            int blockId = b.blockId;
            BlockType bt;
            if (b.empty) {
                if (!pasteEmptyBlocks) continue;
                blockId = airId;
                bt = BlockType.EMPTY;
            } else {
                if (blockId < 0 || blockId == airId) continue;
                bt = blockTypeCache.get(blockId);
                if (bt == null) {
                    bt = BlockType.getAssetMap().getAsset(blockId);
                    if (bt == null) bt = BlockType.EMPTY;
                    blockTypeCache.put(blockId, bt);
                }
            }

            int rotIdx = b.rotation;
            int filler = b.filler;
            if (!b.empty && placement.rot != 0) {
                rotIdx = placement.prefabRotation.getRotation(rotIdx);
            }
            if (filler != 0 && placement.rot != 0) {
                filler = placement.prefabRotation.getFiller(filler);
            }

            int settings = isStateful(bt) ? PRELOAD_STATEFUL_SET_BLOCK_SETTINGS : PRELOAD_FAST_SET_BLOCK_SETTINGS;
            chunk.setBlock(worldX, y, worldZ, blockId, bt, rotIdx, filler, settings);

            if (b.blockSpawnerId != null && filler == 0) {
                installBlockSpawnerState(chunk, worldX, y, worldZ, bt, rotIdx, b.blockSpawnerId);
            } else if (!b.empty && b.support != 0) {
                setSupportValue(chunk, worldX, y, worldZ, b.support);
            }
        }

        PrefabEntitySupport.spawnAllEntitiesForPlacedPrefab(chunk, prefab.entityChunkIndex, placement.baseX, placement.baseY, placement.baseZ, placement.prefabRotation, placement.worldgenId);
    }

    /**
     * Only the small temple and the yeti cave carve air from their empty cells; other prefabs
     * leave terrain under their empty cells untouched.
     */
    private static boolean shouldPasteEmptyBlocks(@Nonnull String prefabId) {
        return ILUM_TEMPLE_SMALL_PREFAB_ID.equals(prefabId) || ILUM_YETI_CAVE_PREFAB_ID.equals(prefabId);
    }

    /**
     * X part of a quarter-turn rotation about the anchor: rot 1 maps (x,z) to (-z,x), rot 2 to
     * (-x,-z), rot 3 to (z,-x). rot & 3 wraps any int, so 5 acts as 1 and -1 as 3.
     */
    private static int pasteRotX(int x, int z, int rot) {
        return switch (rot & 3) {
            case 0 -> x;
            case 1 -> -z;
            case 2 -> -x;
            default -> z;
        };
    }

    /**
     * Z part of the same rotation; pasteRotX and pasteRotZ must be changed together, or cells
     * shear instead of turning.
     */
    private static int pasteRotZ(int x, int z, int rot) {
        return switch (rot & 3) {
            case 0 -> z;
            case 1 -> x;
            case 2 -> -z;
            default -> -x;
        };
    }

    /**
     * Maps the coordinate turn to the PrefabRotation used to remap block rotations, fillers and
     * entities: turn 1 pairs with ROTATION_270 and turn 3 with ROTATION_90. Changing this pairing
     * without changing pasteRotX and pasteRotZ would turn blocks one way and their orientation
     * another.
     */
    @Nonnull
    private static PrefabRotation toPrefabRotation(int rot) {
        return switch (rot & 3) {
            case 1 -> PrefabRotation.ROTATION_270;
            case 2 -> PrefabRotation.ROTATION_180;
            case 3 -> PrefabRotation.ROTATION_90;
            default -> PrefabRotation.ROTATION_0;
        };
    }

    /**
     * Sets the block's state with a holder based on the block type's default entity components
     * when it has any, or a new registry holder otherwise, plus a BlockSpawner carrying the
     * prefab's spawner id.
     */
    private static void installBlockSpawnerState(@Nonnull ChunkAccess chunk,
                                                 int worldX,
                                                 int y,
                                                 int worldZ,
                                                 @Nonnull BlockType spawnerType,
                                                 int rotationIndex,
                                                 @Nonnull String blockSpawnerId) {
        Holder<ChunkStore> defaultComponents = spawnerType.getBlockEntity();
        Holder<ChunkStore> spawnerComponents = defaultComponents != null ? defaultComponents.clone() : ChunkStore.REGISTRY.newHolder();
        spawnerComponents.putComponent(BlockSpawner.getComponentType(), new BlockSpawner(blockSpawnerId));
        chunk.setState(worldX, y, worldZ, spawnerType, rotationIndex, spawnerComponents);
    }

    /**
     * Builds a LoadedPrefab from a JSON resource. Ids ending in ".prefab" get ".json" appended,
     * ids ending in ".json" are kept, and any other id gets ".prefab.json". The Ilum folder is
     * searched first, then the general prefab folder, then the bare name. Returns null when no
     * resource is found, the blocks array is missing, no usable block remains or parsing throws.
     */
    @Nullable
    private static LoadedPrefab loadPrefabJson(@Nonnull String prefabId) {
        String filename = prefabId;
        if (filename.endsWith(".prefab")) {
            filename = filename + ".json";
        } else if (!filename.endsWith(".json")) {
            filename = filename + ".prefab.json";
        }

        String[] resourceCandidates = new String[]{
            "Server/Prefabs/Ilum/" + filename,
            "Server/Prefabs/" + filename,
            filename
        };

        InputStream in = null;
        String resolvedResourcePath = null;
        for (String candidate : resourceCandidates) {
            in = IlumWorldGenProvider.class.getClassLoader().getResourceAsStream(candidate);
            if (in != null) {
                resolvedResourcePath = candidate;
                break;
            }
        }

        // Missing resources are reported on stderr; parse failures below go to the plugin logger
        // instead.
        if (in == null) {
            System.err.println("Prefab not found in resources: " + filename);
        }
        if (in == null) return null;

        // The try-with-resources closes the reader and the stream on every path, including the
        // early null return.
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();

            LoadedPrefab loaded = new LoadedPrefab();
            loaded.anchorX = getInt(root, "anchorX", 0);
            loaded.anchorY = getInt(root, "anchorY", 0);
            loaded.anchorZ = getInt(root, "anchorZ", 0);

            JsonArray blocks = (root.has("blocks") && root.get("blocks").isJsonArray()) ? root.getAsJsonArray("blocks") : null;
            if (blocks == null) return null;

            for (JsonElement element : blocks) {
                if (!element.isJsonObject()) continue;
                JsonObject block = element.getAsJsonObject();
                String name = getString(block, "name", null);
                if (name == null) continue;

                int x = getInt(block, "x", 0);
                int y = getInt(block, "y", 0);
                int z = getInt(block, "z", 0);
                int rotation = getInt(block, "rotation", 0);
                int filler = getInt(block, "filler", 0);
                int support = getInt(block, "support", 0);
                String blockSpawnerId = parseBlockSpawnerId(block);

                // "Empty" and "Air" cells are kept with id 0 and empty set; names unknown to the
                // asset map are dropped. A non-numeric coordinate makes getAsInt throw, which
                // fails the whole prefab through the catch below.
                boolean empty = name.equals("Empty") || name.equals("Air");
                int blockId = empty ? 0 : BlockType.getAssetMap().getIndex(name);
                if (!empty && blockId < 0) continue;

                loaded.blocks.add(new PrefabBlock(x, y, z, blockId, rotation, filler, support, empty, blockSpawnerId));
                // Empty cells widen the bounds too, so the footprint used for fitting and flatness
                // checks includes them.
                loaded.includeBounds(x, y, z);
            }

            if (loaded.blocks.isEmpty()) return null;
            // Entity data is loaded from the same resource path that supplied the blocks.
            loaded.entityChunkIndex = resolvedResourcePath != null ? PrefabEntitySupport.loadEntityChunkIndex(IlumWorldGenProvider.class, resolvedResourcePath) : null;
            return loaded;
        } catch (Exception e) {
            OrbisGalacticLogger.get().warn("Failed to load Ilum prefab: " + filename, e);
            return null;
        }
    }

    /**
     * Missing keys, JSON nulls, objects and arrays all yield the default.
     */
    private static int getInt(@Nonnull JsonObject object, @Nonnull String key, int defaultValue) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsInt() : defaultValue;
    }

    @Nullable
    private static String getString(@Nonnull JsonObject object, @Nonnull String key, @Nullable String defaultValue) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : defaultValue;
    }

    /**
     * Follows components → Components → BlockSpawner → BlockSpawnerId; any missing level yields
     * null and the cell gets no spawner.
     */
    @Nullable
    private static String parseBlockSpawnerId(@Nonnull JsonObject blockObject) {
        JsonObject components = getObject(blockObject, "components");
        if (components == null) return null;
        JsonObject topLevelComponents = getObject(components, "Components");
        if (topLevelComponents == null) return null;
        JsonObject blockSpawner = getObject(topLevelComponents, "BlockSpawner");
        if (blockSpawner == null) return null;
        return getString(blockSpawner, "BlockSpawnerId", null);
    }

    @Nullable
    private static JsonObject getObject(@Nonnull JsonObject object, @Nonnull String key) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /**
     * One cell in prefab space; blockId is the asset-map index, or 0 when empty is set. rotation,
     * filler and support are stored unrotated and are remapped at paste time.
     */
    static final class PrefabBlock {
        final int x, y, z;
        final int blockId;
        final int rotation;
        final int filler;
        final int support;
        final boolean empty;
        @Nullable
        final String blockSpawnerId;

        private PrefabBlock(int x, int y, int z, int blockId, int rotation, int filler, int support, boolean empty, @Nullable String blockSpawnerId) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.blockId = blockId;
            this.rotation = rotation;
            this.filler = filler;
            this.support = support;
            this.empty = empty;
            this.blockSpawnerId = blockSpawnerId;
        }
    }

    /**
     * Parsed prefab: anchor, inclusive bounds of all cells, the cells in file order and optional
     * entity data. Bounds start inverted so the first includeBounds call sets both min and max;
     * loadPrefabJson returns null for a prefab with no cells, so callers never see inverted
     * bounds.
     */
    static final class LoadedPrefab {
        int anchorX = 0, anchorY = 0, anchorZ = 0;
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        final List<PrefabBlock> blocks = new ArrayList<>();
        @Nullable
        PrefabEntitySupport.PrefabEntityChunkIndex entityChunkIndex;

        void includeBounds(int x, int y, int z) {
            if (x < minX) minX = x;
            if (y < minY) minY = y;
            if (z < minZ) minZ = z;
            if (x > maxX) maxX = x;
            if (y > maxY) maxY = y;
            if (z > maxZ) maxZ = z;
        }
    }

    /**
     * Block types whose id starts with "Lava_" or "Fluid_", or contains "|Fluid=", are written
     * with the stateful settings value; a null id counts as not stateful.
     */
    private static boolean isStateful(@Nonnull BlockType blockType) {
        String id = blockType.getId();
        if (id == null) return false;
        return id.equals("Lava_Source")
            || id.startsWith("Lava_")
            || id.startsWith("Fluid_")
            || id.contains("|Fluid=");
    }

    /**
     * Writes a support value through the chunk's preload section holder when there is one,
     * otherwise through the section store at that Y. If neither exists it does nothing. Any
     * exception is swallowed, so the block stays placed without its support value and pasting
     * continues.
     */
    private static void setSupportValue(@Nonnull ChunkAccess chunk, int worldX, int y, int worldZ, int supportValue) {
        try {
            var holder = chunk.getPreloadSectionHolder(y);
            if (holder != null) {
                BlockPhysics.setSupportValue(holder, worldX, y, worldZ, supportValue);
                return;
            }
            var section = chunk.getSectionReferenceAtBlockY(y);
            if (section == null) return;
            var store = section.getStore();
            BlockPhysics.setSupportValue(store, section, worldX, y, worldZ, supportValue);
        } catch (Exception ignored) {
        }
    }
}
