// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.math.block;

/** Packs a block position into one long: 26 bits x, 12 bits y, 26 bits z (two's complement each). */
public final class BlockUtil {
    private static final long MASK_26 = (1L << 26) - 1;
    private static final long MASK_12 = (1L << 12) - 1;

    private BlockUtil() {
    }

    public static long pack(int x, int y, int z) {
        return ((x & MASK_26) << 38) | ((y & MASK_12) << 26) | (z & MASK_26);
    }

    public static int unpackX(long packed) {
        return (int) (packed >> 38);
    }

    public static int unpackY(long packed) {
        return (int) (packed << 26 >> 52);
    }

    public static int unpackZ(long packed) {
        return (int) (packed << 38 >> 38);
    }
}
