/*
 * Computes a terrain surface height for one world column by stacking noise-driven layers, and
 * supplies small math helpers for that work. A flattened plateau height forms the base.
 * Domain-warped ridged mountains are added on top, and canyon depth is subtracted where canyon
 * noise is near zero. The sum is then raised to a noisy floor between 0 and 10 and capped at 318.
 * Each function is static and keeps no state, so the same seeds and coordinates always give the
 * same height; firstValidBlockId separately resolves block type names against the block asset map.
 */
package de.minonix.orbisgalactic.worldgen;

import com.hypixel.hytale.procedurallib.logic.SimplexNoise;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

import javax.annotation.Nonnull;

public final class IlumWorldGenUtils {
    private IlumWorldGenUtils() {
    }

    /**
     * Each seed argument picks its own noise field, and each scale multiplies world coordinates,
     * so a smaller scale gives broader features.
     */
    public static int getSurfaceY(
            int seed,
            int worldX,
            int worldZ,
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
            int maxCanyonDepth) {
        double baseN = SimplexNoise.INSTANCE.get(seed, seedH0, worldX * heightScale, worldZ * heightScale);

        double pMaskN = SimplexNoise.INSTANCE.get(seed, seedPlateau, worldX * plateauMaskScale, worldZ * plateauMaskScale);
        // Plateau noise below 0.05 gives no plateau, and noise above 0.60 gives a full plateau,
        // with a smooth blend in between.
        double plateauMask = smoothstep(0.05, 0.60, pMaskN);

        // Innerhalb von Plateaus flacher und näher an der Basishöhe
        double baseAmp = lerp(7.0, 2.0, plateauMask);
        int plateau = baseHeight + (int) Math.floor(baseN * baseAmp);
        // Example with baseHeight 100 and baseN 0.5: with no plateau the amplitude is 7,
        // floor(3.5) is 3, and the height is 103. With a full plateau the amplitude is 2, giving
        // 101, and a lerp toward 100 by 0.88 gives 100.12, which rounds to 100, so plateaus sit
        // almost exactly at baseHeight.
        plateau = (int) Math.round(lerp(plateau, baseHeight, plateauMask * 0.88D));

        double wx = SimplexNoise.INSTANCE.get(seed, seedWarp, worldX * warpScale, worldZ * warpScale);
        // XOR-ing the warp seed gives the Z offset its own noise field, so X and Z are not shifted
        // by the same amount along a diagonal.
        double wz = SimplexNoise.INSTANCE.get(seed, seedWarp ^ 0x9E3779B9, worldX * warpScale, worldZ * warpScale);
        double warpStrength = 55.0D;
        // Warp offsets are added in block units before scaling, so the mountain pattern is bent by
        // the noise value times 55 blocks.
        double mx = (worldX + wx * warpStrength) * mountainScale;
        double mz = (worldZ + wz * warpStrength) * mountainScale;

        double mWide = ridgedFbm2d(seed, seedH1, mx, mz, 3);
        double mSpikes = ridgedFbm2d(seed, seedH1 ^ 0x85EBCA6B, mx * 2.2D, mz * 2.2D, 2);
        // The weights sum to 1, so a blend of two values in 0..1 stays in 0..1. The spikes layer
        // samples at 2.2 times the frequency with a different seed to add finer peaks.
        double mRidged = clamp01(mWide * 0.70D + mSpikes * 0.30D);

        // Squaring keeps high ridges and flattens low ones: 0.8 becomes 0.64, but 0.3 becomes
        // 0.09.
        double mShape = mRidged * mRidged;
        double mm = SimplexNoise.INSTANCE.get(seed, seedMountainMask, worldX * mountainMaskScale, worldZ * mountainMaskScale);
        double mountainRegion = smoothstep(0.05, 0.65, mm);
        // Squaring the region mask narrows the transitions, so mountains rise mostly in the core
        // of mountain regions.
        mountainRegion *= mountainRegion;

        double region = lerp(0.10D, 1.35D, mountainRegion);
        // Outside mountain regions only 10 percent of the height remains, and inside up to 135
        // percent; for example, mShape 0.64, maxMountain 100 and a full region give floor(86.4) =
        // 86.
        int mountain = (int) Math.floor(mShape * maxMountain * region);

        // Canyons: finde "Rücken" an mehreren versetzten Punkten
        double cxn = SimplexNoise.INSTANCE.get(seed, seedCanyon, worldX * canyonScale, worldZ * canyonScale);
        // Sampling the canyon noise 4 and 5 blocks away along both axes and keeping the strongest
        // ridge widens each zero line of the noise into a channel several blocks wide.
        double cxnX4 = SimplexNoise.INSTANCE.get(seed, seedCanyon, (worldX + 4) * canyonScale, worldZ * canyonScale);
        double cxnX_4 = SimplexNoise.INSTANCE.get(seed, seedCanyon, (worldX - 4) * canyonScale, worldZ * canyonScale);
        double cxnZ4 = SimplexNoise.INSTANCE.get(seed, seedCanyon, worldX * canyonScale, (worldZ + 4) * canyonScale);
        double cxnZ_4 = SimplexNoise.INSTANCE.get(seed, seedCanyon, worldX * canyonScale, (worldZ - 4) * canyonScale);
        double cxnX5 = SimplexNoise.INSTANCE.get(seed, seedCanyon, (worldX + 5) * canyonScale, worldZ * canyonScale);
        double cxnX_5 = SimplexNoise.INSTANCE.get(seed, seedCanyon, (worldX - 5) * canyonScale, worldZ * canyonScale);
        double cxnZ5 = SimplexNoise.INSTANCE.get(seed, seedCanyon, worldX * canyonScale, (worldZ + 5) * canyonScale);
        double cxnZ_5 = SimplexNoise.INSTANCE.get(seed, seedCanyon, worldX * canyonScale, (worldZ - 5) * canyonScale);
        // The ridge is 1 where the noise is 0 and falls to 0 as the absolute noise reaches 1.
        double canyonRidge = 1.0 - Math.min(1.0, Math.abs(cxn));
        canyonRidge = Math.max(canyonRidge, 1.0 - Math.min(1.0, Math.abs(cxnX4)));
        canyonRidge = Math.max(canyonRidge, 1.0 - Math.min(1.0, Math.abs(cxnX_4)));
        canyonRidge = Math.max(canyonRidge, 1.0 - Math.min(1.0, Math.abs(cxnZ4)));
        canyonRidge = Math.max(canyonRidge, 1.0 - Math.min(1.0, Math.abs(cxnZ_4)));
        canyonRidge = Math.max(canyonRidge, 1.0 - Math.min(1.0, Math.abs(cxnX5)));
        canyonRidge = Math.max(canyonRidge, 1.0 - Math.min(1.0, Math.abs(cxnX_5)));
        canyonRidge = Math.max(canyonRidge, 1.0 - Math.min(1.0, Math.abs(cxnZ5)));
        canyonRidge = Math.max(canyonRidge, 1.0 - Math.min(1.0, Math.abs(cxnZ_5)));
        // The seventh power keeps only values close to 1. A ridge of 0.9 becomes about 0.478,
        // below the 0.55 mask start, so it makes no canyon. A ridge of 0.95 becomes about 0.698,
        // which gives a mask near 0.386.
        canyonRidge = canyonRidge * canyonRidge * canyonRidge * canyonRidge * canyonRidge * canyonRidge * canyonRidge;

        double canyonMask = smoothstep(0.55, 0.90, canyonRidge);
        // Example: a mask of 0.386 with maxCanyonDepth 40 gives floor(15.4) = 15 blocks of depth.
        int canyonDepth = (int) Math.floor(canyonMask * maxCanyonDepth);

        int surfaceY = plateau + mountain - canyonDepth;

        // Unregelmäßige Bottom-Zone (nicht planar)
        double bfN = SimplexNoise.INSTANCE.get(seed, seedBottomFloor, worldX * bottomFloorScale, worldZ * bottomFloorScale);
        // The floor ranges from 0 to 10 and follows its own noise, so where canyons cut deepest
        // the bottom is uneven rather than flat.
        int bottomFloor = (int) Math.floor(lerp(0.0D, 10.0D, smoothstep(-0.25D, 0.65D, bfN)));
        if (surfaceY < bottomFloor) {
            surfaceY = bottomFloor;
        }

        // The cap is applied after the floor, so the result is never above 318.
        if (surfaceY > 318) {
            surfaceY = 318;
        }
        return surfaceY;
    }

    public static double smoothstep(double edge0, double edge1, double x) {
        // Equal edges would divide by zero below, so the function becomes a hard step at edge0.
        if (edge0 == edge1) {
            return x < edge0 ? 0.0D : 1.0D;
        }
        double t = (x - edge0) / (edge1 - edge0);
        if (t <= 0.0D) {
            return 0.0D;
        }
        if (t >= 1.0D) {
            return 1.0D;
        }
        // This is a cubic curve with zero slope at both ends: t 0.5 gives 0.5, and t 0.25 gives
        // 0.15625.
        return t * t * (3.0D - 2.0D * t);
    }

    /**
     * Sums octaves of ridged noise, each with half the amplitude, twice the frequency and a seed
     * 1013 higher than the one before. It divides by the total amplitude so the result stays in
     * 0..1; three octaves weigh 0.55, 0.275 and 0.1375 over a norm of 0.9625. Zero or negative
     * octaves return 0.
     */
    public static double ridgedFbm2d(int seed, int offsetSeed, double x, double z, int octaves) {
        double sum = 0.0;
        double amp = 0.55;
        double freq = 1.0;
        double norm = 0.0;

        for (int i = 0; i < octaves; i++) {
            double n = SimplexNoise.INSTANCE.get(seed, offsetSeed + i * 1013, x * freq, z * freq);
            double ridge = 1.0 - Math.min(1.0, Math.abs(n));
            // Squaring sharpens the crests.
            ridge *= ridge;
            sum += ridge * amp;
            norm += amp;
            amp *= 0.5;
            freq *= 2.0;
        }

        if (norm <= 0.0) {
            return 0.0;
        }
        return clamp01(sum / norm);
    }

    public static double clamp01(double v) {
        if (v < 0.0) {
            return 0.0;
        }
        if (v > 1.0) {
            return 1.0;
        }
        return v;
    }

    public static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /**
     * Returns the asset index of the first id that is non-null, non-empty and found in the block
     * type asset map, so callers can list fallback names in order of preference. It returns -1
     * when none resolve, including when no ids are given.
     */
    public static int firstValidBlockId(@Nonnull String... ids) {
        for (String id : ids) {
            if (id == null || id.isEmpty()) {
                continue;
            }
            int idx = BlockType.getAssetMap().getIndex(id);
            // A negative index counts as an unknown block, so the next id is tried.
            if (idx >= 0) {
                return idx;
            }
        }

        return -1;
    }
}
