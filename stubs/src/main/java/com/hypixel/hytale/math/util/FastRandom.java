// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.math.util;

import java.util.Random;

/** A seeded, non-thread-safe random (xorshift64*), usable wherever a java.util.Random is. */
public class FastRandom extends Random {
    private long state;

    public FastRandom() {
        this(System.nanoTime());
    }

    public FastRandom(long seed) {
        super(seed);
        this.setSeed(seed);
    }

    @Override
    public void setSeed(long seed) {
        long s = seed ^ 0x9E3779B97F4A7C15L;
        this.state = s == 0 ? 0x9E3779B97F4A7C15L : s;
    }

    @Override
    protected int next(int bits) {
        long x = this.state;
        x ^= x >>> 12;
        x ^= x << 25;
        x ^= x >>> 27;
        this.state = x;
        return (int) ((x * 0x2545F4914F6CDD1DL) >>> (64 - bits));
    }
}
