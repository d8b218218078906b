/*
 * Works out where a ship should land in one chunk. getTatooineShipWorldXZ derives a fixed block
 * X/Z from the world seed, so the same seed always gives the same spot. resolveLandingSite first
 * looks for a ship block already placed in the chunk. If there is none, it scans the chunk's
 * heightmap for the flattest window that fits the ship's safe box. A site it finds is stored on
 * the world's spawn provider when that provider is a TatooineShipSpawnProvider. findSite is also
 * used by refineShipXZInChunk, which needs only one block of headroom and falls back to the given
 * X/Z.
 */
package de.minonix.orbisgalactic.worldgen;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.spawn.ISpawnProvider;

import de.minonix.orbisgalactic.util.ChunkAccess;

import java.util.Arrays;
import java.util.SplittableRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class TatooineShipPlacement {

    public static final int SHIP_SAFE_SIZE_X = 14;
    public static final int SHIP_SAFE_SIZE_Z = 23;
    public static final int SHIP_SAFE_HEIGHT = 15;

    private TatooineShipPlacement() {
    }

    /**
     * worldX/worldZ is the centre column and worldY the first block above the ground. For worldX
     * 100, the X bounds are 93..106 (14 blocks). For worldZ 100, the Z bounds are 89..111 (23
     * blocks).
     */
    public record LandingSite(int worldX, int worldY, int worldZ) {

        public int minX() {
            return this.worldX - SHIP_SAFE_SIZE_X / 2;
        }

        public int maxX() {
            return this.minX() + SHIP_SAFE_SIZE_X - 1;
        }

        public int minZ() {
            return this.worldZ - SHIP_SAFE_SIZE_Z / 2;
        }

        public int maxZ() {
            return this.minZ() + SHIP_SAFE_SIZE_Z - 1;
        }

        public int maxY() {
            return this.worldY + SHIP_SAFE_HEIGHT - 1;
        }
    }

    @Nonnull
    public static int[] getTatooineShipWorldXZ(int worldSeed) {
        // The seed is moved into the high 32 bits and XORed with a fixed constant before seeding,
        // so the result depends only on the seed.
        long mixed = ((long) worldSeed << 32) ^ 0xD1B54A32D192ED03L;
        SplittableRandom rnd = new SplittableRandom(mixed);
        final int radius = 96;
        // nextInt(193) yields 0..192, so each axis lands in -96..96 inclusive.
        int x = rnd.nextInt(radius * 2 + 1) - radius;
        int z = rnd.nextInt(radius * 2 + 1) - radius;

        // Keep the ship off the world origin (0, 0)
        if (x == 0 && z == 0) {
            // Moves the one excluded case to (16, 0).
            x = 16;
        }

        return new int[]{x, z};
    }

    @Nullable
    public static LandingSite resolveLandingSite(@Nonnull ChunkAccess chunk, int baseWorldX, int baseWorldZ) {
        World world = chunk.getWorld();
        ISpawnProvider provider = world.getWorldConfig().getSpawnProvider();
        // A ship already in the chunk wins, so a later call reports the placed ship rather than
        // picking a new site. If both searches return null, the provider is left untouched.
        LandingSite site = findExistingLandingSite(chunk);
        if (site == null) {
            site = findLandingSite(chunk, baseWorldX, baseWorldZ);
        }
        if (site != null && provider instanceof TatooineShipSpawnProvider shipProvider) {
            shipProvider.setLandingSite(site);
            world.getWorldConfig().markChanged();
        }
        return site;
    }

    @Nullable
    static LandingSite findExistingLandingSite(ChunkAccess chunk) {
        int shipId = BlockType.getAssetMap().getIndex("OrbisGalactic_Spaceship");
        if (shipId < 0) return null;
        // Covers 10 sections of 32 blocks, that is y 0..319. Sections without the ship id are
        // skipped without a per-block scan.
        for (int sy = 0; sy < 10; sy++) {
            BlockSection blocks = chunk.getBlockSectionAtBlockY(ChunkUtil.minBlock(sy));
            if (blocks == null || !blocks.contains(shipId)) continue;
            for (int x = 0; x < 32; x++) {
                for (int z = 0; z < 32; z++) {
                    for (int y = 0; y < 32; y++) {
                        // Only a cell whose filler value is 0 counts. The first such cell in x,
                        // then z, then y order gives the site, and its worldY is the block itself.
                        if (blocks.get(x, y, z) == shipId && blocks.getFiller(x, y, z) == 0) {
                            return new LandingSite(
                                    ChunkUtil.minBlock(chunk.getX()) + x,
                                    ChunkUtil.minBlock(sy) + y,
                                    ChunkUtil.minBlock(chunk.getZ()) + z);
                        }
                    }
                }
            }
        }
        return null;
    }

    @Nullable
    public static LandingSite findLandingSite(@Nonnull ChunkAccess chunk, int baseWorldX, int baseWorldZ) {
        return findSite(chunk, baseWorldX, baseWorldZ, SHIP_SAFE_SIZE_X, SHIP_SAFE_SIZE_Z, SHIP_SAFE_HEIGHT);
    }

    @Nonnull
    public static int[] refineShipXZInChunk(@Nonnull ChunkAccess chunk, int baseWorldX, int baseWorldZ, int sizeX, int sizeZ) {
        LandingSite site = findSite(chunk, baseWorldX, baseWorldZ, sizeX, sizeZ, 1);
        return site != null
                ? new int[]{site.worldX(), site.worldZ()}
                : new int[]{baseWorldX, baseWorldZ};
    }

    @Nullable
    private static LandingSite findSite(ChunkAccess chunk, int baseWorldX, int baseWorldZ, int sizeX, int sizeZ, int headroom) {
        // The window must fit inside one 32-block chunk.
        if (sizeX <= 0 || sizeZ <= 0 || sizeX > 32 || sizeZ > 32) return null;
        int chunkMinX = ChunkUtil.minBlock(chunk.getX());
        int chunkMinZ = ChunkUtil.minBlock(chunk.getZ());
        int baseLx = baseWorldX - chunkMinX;
        int baseLz = baseWorldZ - chunkMinZ;
        // The preferred centre must lie in this chunk, or there is nothing to measure distance
        // against.
        if (baseLx < 0 || baseLx >= 32 || baseLz < 0 || baseLz >= 32) {
            return null;
        }
        int[][] heights = new int[32][32];
        for (int lx = 0; lx < 32; lx++) {
            for (int lz = 0; lz < 32; lz++) {
                heights[lx][lz] = chunk.getHeight(chunkMinX + lx, chunkMinZ + lz);
            }
        }

        LandingSite best = null;
        int bestSpread = Integer.MAX_VALUE;
        int bestDistSq = Integer.MAX_VALUE;
        // lx is the window centre, and the window starts at lx - sizeX/2. For sizeX 14, lx runs
        // from 7 to 25, so the last window ends at local 31.
        for (int lx = sizeX / 2; lx - sizeX / 2 + sizeX <= 32; lx++) {
            for (int lz = sizeZ / 2; lz - sizeZ / 2 + sizeZ <= 32; lz++) {
                int minH = Integer.MAX_VALUE;
                int maxH = Integer.MIN_VALUE;
                int[] samples = new int[sizeX * sizeZ];
                int sampleCount = 0;
                boolean valid = true;
                for (int x = lx - sizeX / 2; x < lx - sizeX / 2 + sizeX && valid; x++) {
                    for (int z = lz - sizeZ / 2; z < lz - sizeZ / 2 + sizeZ; z++) {
                        int h = heights[x][z];
                        // A negative height means no ground. Heights above 319 - headroom leave
                        // too little room below y 320, so with headroom 15 any height over 304
                        // rejects the window.
                        if (h < 0 || h > 320 - headroom - 1) {
                            valid = false;
                            break;
                        }
                        minH = Math.min(minH, h);
                        maxH = Math.max(maxH, h);
                        samples[sampleCount++] = h;
                    }
                }
                if (!valid) {
                    continue;
                }
                int spread = maxH - minH;
                int dx = lx - baseLx;
                int dz = lz - baseLz;
                int distSq = dx * dx + dz * dz;
                // Lowest max-min spread wins, then the centre nearest the base. On a full tie, the
                // earlier window in scan order stays.
                if (spread < bestSpread || (spread == bestSpread && distSq < bestDistSq)) {
                    bestSpread = spread;
                    bestDistSq = distSq;
                    Arrays.sort(samples);
                    // Lower median of the window's heights. For 14 x 23 = 322 samples it takes
                    // index 160, and the site sits one block above it.
                    int groundY = samples[(sampleCount - 1) / 2];
                    best = new LandingSite(chunkMinX + lx, groundY + 1, chunkMinZ + lz);
                }
            }
        }
        return best;
    }
}
