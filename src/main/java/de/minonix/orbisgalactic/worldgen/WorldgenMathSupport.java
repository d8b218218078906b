/*
 * Static 64-bit helpers for world generation: a hash mixer and a packer of two ints into one long
 * key.
 */
package de.minonix.orbisgalactic.worldgen;

public final class WorldgenMathSupport {
    private WorldgenMathSupport() {
    }

    public static long mix64(long z) {
        // SplitMix64 finalizer, the same as SplittableRandom's.
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    public static long chunkKey(int x, int z) {
        // x fills the high 32 bits and z the low 32. The mask stops a negative z from
        // sign-extending over x; for example, x=1 and z=-1 give 0x00000001FFFFFFFF.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
