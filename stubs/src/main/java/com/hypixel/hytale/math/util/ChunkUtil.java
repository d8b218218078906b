// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.math.util;

/** Chunk columns are 32 x 320 x 32 blocks in sections of 32; a column index packs chunk x (high) and z (low). */
public final class ChunkUtil {
    public static final int SIZE = 32;
    public static final int BITS = 5;
    public static final int SIZE_MASK = SIZE - 1;
    public static final int HEIGHT = 320;

    private ChunkUtil() {
    }

    public static int chunkCoordinate(int block) {
        return block >> BITS;
    }

    public static int chunkCoordinate(double block) {
        return (int) Math.floor(block) >> BITS;
    }

    public static int minBlock(int chunkCoordinate) {
        return chunkCoordinate << BITS;
    }

    public static long indexChunk(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    public static long indexChunkFromBlock(int blockX, int blockZ) {
        return indexChunk(chunkCoordinate(blockX), chunkCoordinate(blockZ));
    }

    public static long indexChunkFromBlock(double blockX, double blockZ) {
        return indexChunk(chunkCoordinate(blockX), chunkCoordinate(blockZ));
    }

    public static int xOfChunkIndex(long index) {
        return (int) (index >> 32);
    }

    public static int zOfChunkIndex(long index) {
        return (int) index;
    }

    /** Index of a block inside a 32^3 section from local (or world, masked) coordinates: y, then z, then x. */
    public static int indexBlock(int x, int y, int z) {
        return ((y & SIZE_MASK) << (2 * BITS)) | ((z & SIZE_MASK) << BITS) | (x & SIZE_MASK);
    }

    public static int xFromBlockIndex(int index) {
        return index & SIZE_MASK;
    }

    public static int zFromBlockIndex(int index) {
        return (index >> BITS) & SIZE_MASK;
    }

    public static int yFromBlockIndex(int index) {
        return (index >> (2 * BITS)) & SIZE_MASK;
    }

    /** Index of a block column inside a chunk (x, z local or masked). */
    public static int indexColumn(int x, int z) {
        return ((z & SIZE_MASK) << BITS) | (x & SIZE_MASK);
    }
}
