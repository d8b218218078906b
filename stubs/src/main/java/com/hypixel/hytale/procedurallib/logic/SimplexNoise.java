// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.procedurallib.logic;

/**
 * Seeded simplex noise (2D and 3D) in about [-1, 1]. The gradient of each lattice point comes from a hash of
 * (seed, offsetSeed, lattice coordinates), so equal inputs always give equal values and no tables are shared.
 */
public final class SimplexNoise {
    public static final SimplexNoise INSTANCE = new SimplexNoise();

    private static final double F2 = 0.5 * (Math.sqrt(3.0) - 1.0);
    private static final double G2 = (3.0 - Math.sqrt(3.0)) / 6.0;
    private static final double F3 = 1.0 / 3.0;
    private static final double G3 = 1.0 / 6.0;
    private static final int[][] GRAD3 = {
        {1, 1, 0}, {-1, 1, 0}, {1, -1, 0}, {-1, -1, 0},
        {1, 0, 1}, {-1, 0, 1}, {1, 0, -1}, {-1, 0, -1},
        {0, 1, 1}, {0, -1, 1}, {0, 1, -1}, {0, -1, -1}
    };

    private SimplexNoise() {
    }

    private static int gradIndex(int seed, int offsetSeed, int i, int j, int k) {
        int h = seed * 0x27D4EB2D ^ offsetSeed * 0x165667B1 ^ i * 0x9E3779B1 ^ j * 0x85EBCA6B ^ k * 0xC2B2AE35;
        h ^= h >>> 16;
        h *= 0x7FEB352D;
        h ^= h >>> 15;
        h *= 0x846CA68B;
        h ^= h >>> 16;
        return Integer.remainderUnsigned(h, 12);
    }

    /** 2D noise at (x, y). */
    public double get(int seed, int offsetSeed, double x, double y) {
        double s = (x + y) * F2;
        int i = (int) Math.floor(x + s);
        int j = (int) Math.floor(y + s);
        double t = (i + j) * G2;
        double x0 = x - (i - t);
        double y0 = y - (j - t);
        int i1 = x0 > y0 ? 1 : 0;
        int j1 = 1 - i1;
        double x1 = x0 - i1 + G2;
        double y1 = y0 - j1 + G2;
        double x2 = x0 - 1.0 + 2.0 * G2;
        double y2 = y0 - 1.0 + 2.0 * G2;
        double n = corner2(seed, offsetSeed, i, j, x0, y0)
                + corner2(seed, offsetSeed, i + i1, j + j1, x1, y1)
                + corner2(seed, offsetSeed, i + 1, j + 1, x2, y2);
        return 70.0 * n;
    }

    private static double corner2(int seed, int offsetSeed, int i, int j, double x, double y) {
        double t = 0.5 - x * x - y * y;
        if (t < 0) {
            return 0.0;
        }
        int[] g = GRAD3[gradIndex(seed, offsetSeed, i, j, 0)];
        t *= t;
        return t * t * (g[0] * x + g[1] * y);
    }

    /** 3D noise at (x, y, z). */
    public double get(int seed, int offsetSeed, double x, double y, double z) {
        double s = (x + y + z) * F3;
        int i = (int) Math.floor(x + s);
        int j = (int) Math.floor(y + s);
        int k = (int) Math.floor(z + s);
        double t = (i + j + k) * G3;
        double x0 = x - (i - t);
        double y0 = y - (j - t);
        double z0 = z - (k - t);
        int i1, j1, k1, i2, j2, k2;
        if (x0 >= y0) {
            if (y0 >= z0) {
                i1 = 1; j1 = 0; k1 = 0; i2 = 1; j2 = 1; k2 = 0;
            } else if (x0 >= z0) {
                i1 = 1; j1 = 0; k1 = 0; i2 = 1; j2 = 0; k2 = 1;
            } else {
                i1 = 0; j1 = 0; k1 = 1; i2 = 1; j2 = 0; k2 = 1;
            }
        } else {
            if (y0 < z0) {
                i1 = 0; j1 = 0; k1 = 1; i2 = 0; j2 = 1; k2 = 1;
            } else if (x0 < z0) {
                i1 = 0; j1 = 1; k1 = 0; i2 = 0; j2 = 1; k2 = 1;
            } else {
                i1 = 0; j1 = 1; k1 = 0; i2 = 1; j2 = 1; k2 = 0;
            }
        }
        double n = corner3(seed, offsetSeed, i, j, k, x0, y0, z0)
                + corner3(seed, offsetSeed, i + i1, j + j1, k + k1, x0 - i1 + G3, y0 - j1 + G3, z0 - k1 + G3)
                + corner3(seed, offsetSeed, i + i2, j + j2, k + k2, x0 - i2 + 2.0 * G3, y0 - j2 + 2.0 * G3, z0 - k2 + 2.0 * G3)
                + corner3(seed, offsetSeed, i + 1, j + 1, k + 1, x0 - 1.0 + 3.0 * G3, y0 - 1.0 + 3.0 * G3, z0 - 1.0 + 3.0 * G3);
        return 32.0 * n;
    }

    private static double corner3(int seed, int offsetSeed, int i, int j, int k, double x, double y, double z) {
        double t = 0.6 - x * x - y * y - z * z;
        if (t < 0) {
            return 0.0;
        }
        int[] g = GRAD3[gradIndex(seed, offsetSeed, i, j, k)];
        t *= t;
        return t * t * (g[0] * x + g[1] * y + g[2] * z);
    }
}
