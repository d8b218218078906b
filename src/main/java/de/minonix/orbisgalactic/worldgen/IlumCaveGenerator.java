package de.minonix.orbisgalactic.worldgen;

import com.hypixel.hytale.procedurallib.logic.SimplexNoise;
import com.hypixel.hytale.server.core.universe.world.worldgen.GeneratedBlockChunk;

import java.util.SplittableRandom;

import javax.annotation.Nonnull;

/**
 * Carves cave systems and places cave ores / decorations below the surface layer.
 *
 * <h3>Cave shape pipeline (per underground voxel)</h3>
 * <ol>
 *   <li>Vertical band weight — two cave tiers (deep / shallow) fade in and out.</li>
 *   <li>Domain warp from one low-freq noise — offsets X/Z samples for both tiers.</li>
 *   <li>Spaghetti tunnels — {@code abs(n)} of two warped simplex octaves; carve where
 *       near a threshold weighted by the region mask and band weight.</li>
 *   <li>Rare chambers — only when the deep region mask is above 0.08, using the max of both tiers.</li>
 *   <li>Noise-driven thickness — smooth period (~30 blocks) tightens / widens tunnels.</li>
 *   <li>Post-carve cleanup — replaces exposed cliff / basalt, removes loose snow, ice and
 *       rock near cave mouths and places ores in exposed stone.</li>
 * </ol>
 *
 * Carving stays at or below {@code carveTop = surfaceY - SURFACE_ROOF_THICKNESS}.
 */
final class IlumCaveGenerator {

	private static final int MAX_Y = 320;
	private static final int CAVE_MIN_Y = 6;
	/** Carving only between these Ys, then limited by surface roof thickness. */
	private static final int CAVE_MAX_Y = 75;
	/** Minimum solid layers between cave ceiling and surface voxel. */
	private static final int SURFACE_ROOF_THICKNESS = 3;

	// --- Noise scales ---
	private static final double SHALLOW_CAVE_SCALE = 1.0 / 48.0;
	private static final double DEEP_CAVE_SCALE = 1.0 / 40.0;
	/** ~46 block wavelength for the shared domain warp. */
	private static final double CAVE_WARP_SCALE = 1.0 / 46.0;
	private static final double SHALLOW_WARP_STRENGTH = 12.0;
	private static final double DEEP_WARP_STRENGTH = 16.0;
	private static final double SHALLOW_REGION_SCALE = 1.0 / 240.0;
	private static final double DEEP_REGION_SCALE = 1.0 / 190.0;
	private static final double SHALLOW_CHAMBER_SCALE = 1.0 / 110.0;
	private static final double DEEP_CHAMBER_SCALE = 1.0 / 84.0;

	/** ~30 block wavelength for noise-driven tunnel thickness. */
	private static final double CAVE_THICKNESS_SCALE = 1.0 / 30.0;

	private static final double ORE_IRON_SCALE = 1.0 / 18.0;
	private static final double ORE_COBALT_SCALE = 1.0 / 26.0;
	private static final double RUBY_SCALE = 1.0 / 22.0;

	/** Six face neighbors for cave cleanup. */
	private static final int[][] CAVE_NEIGHBORS = {
			{ 1, 0, 0 }, { -1, 0, 0 }, { 0, 0, 1 }, { 0, 0, -1 }, { 0, 1, 0 }, { 0, -1, 0 }
	};

	private IlumCaveGenerator() {
	}

	/** Block ids used by the cave generator; negative ids mark blocks that are not available. */
	static final class BlockIds {
		final int airId;
		final int snowId;
		final int snowSlabId;
		final int rockIceId;
		final int stoneId;
		final int cliffId;
		final int basaltId;
		final int oreIronId;
		final int oreCobaltId;
		final int rubyId;
		final int rubbleStoneId;
		final int rubbleStoneMediumId;
		final int stalactiteSmallId;

		BlockIds(int airId, int snowId, int snowSlabId, int rockIceId, int stoneId,
				int cliffId, int basaltId, int oreIronId, int oreCobaltId, int rubyId,
				int rubbleStoneId, int rubbleStoneMediumId, int stalactiteSmallId) {
			this.airId = airId;
			this.snowId = snowId;
			this.snowSlabId = snowSlabId;
			this.rockIceId = rockIceId;
			this.stoneId = stoneId;
			this.cliffId = cliffId;
			this.basaltId = basaltId;
			this.oreIronId = oreIronId;
			this.oreCobaltId = oreCobaltId;
			this.rubyId = rubyId;
			this.rubbleStoneId = rubbleStoneId;
			this.rubbleStoneMediumId = rubbleStoneMediumId;
			this.stalactiteSmallId = stalactiteSmallId;
		}
	}

	/**
	 * Carves cave voxels in one column and refines the walls, ores and ruby around
	 * each freshly carved voxel.
	 */
	static void carveColumn(int seed, int cx, int cz, int x, int z, int surfaceY,
			@Nonnull GeneratedBlockChunk generatedBlockChunk,
			@Nonnull int[][] surfaceCache,
			@Nonnull BlockIds blockIds,
			@Nonnull boolean[] placedRuby) {
		// carveTop is the lower of 3 blocks under the surface and 75. Example: surfaceY 70 gives
		// 67, and surfaceY 9 gives 6, so the column is skipped.
		int carveTop = Math.min(surfaceY - SURFACE_ROOF_THICKNESS, CAVE_MAX_Y);
		if (carveTop <= CAVE_MIN_Y) {
			return;
		}

		// Chunks are 32 blocks wide, so cx << 5 is cx * 32. Example: cx -1 and x 5 give worldX
		// -27.
		int worldX = (cx << 5) + x;
		int worldZ = (cz << 5) + z;

		// Each noise layer XORs the seed with its own constant so the layers do not line up. The
		// two region seeds are repeated in decorate and must stay identical there.
		int seedCaveWarp = seed ^ 0x2468_ACE0;
		int seedShallowRegion = seed ^ 0xB529_7A4D;
		int seedDeepRegion = seed ^ 0x6C8E_9CF5;
		int seedShallowCave = seed ^ 0x1357_9BDF;
		int seedDeepCave = seed ^ 0x7F4A_7C15;
		int seedShallowChamber = seed ^ 0x1F12_3BB5;
		int seedDeepChamber = seed ^ 0xA24B_AED4;
		int seedCaveThickness = seed ^ 0x9E37_79C5;
		int seedOreIron = seed ^ 0xC0FF_EE01;
		int seedOreCobalt = seed ^ 0xC0FF_EE02;
		int seedRuby = seed ^ 0xC0FF_EE03;

		double shallowRegion = computeRegionMask(
				seed, seedShallowRegion, worldX, worldZ,
				SHALLOW_REGION_SCALE, -0.12, 0.52);
		double deepRegion = computeRegionMask(
				seed, seedDeepRegion, worldX, worldZ,
				DEEP_REGION_SCALE, -0.18, 0.50);

		double maxRegion = Math.max(shallowRegion, deepRegion);
		// Every carve test needs a region above 0.03 (shallow 0.04, deep 0.03, chamber 0.08), so
		// below that nothing in the column can carve.
		if (maxRegion < 0.03) {
			return;
		}

		for (int y = CAVE_MIN_Y; y <= carveTop; y++) {
			// Shallow rises over 22..38 and falls over 68..76. Deep rises over 6..18 and falls
			// over 54..66, so the tiers overlap between roughly 22 and 66.
			double shallowWeight = bandWeight(y, 22, 38, 68, 76);
			double deepWeight = bandWeight(y, 6, 18, 54, 66);

			if (shallowWeight <= 0.0 && deepWeight <= 0.0) {
				continue;
			}

			// Both warp samples use the same coordinates and differ only by seed, which makes the
			// X and Z offsets independent. Both tiers share them, scaled by 12 or 16 blocks.
			double warpX = SimplexNoise.INSTANCE.get(
					seed,
					seedCaveWarp,
					worldX * CAVE_WARP_SCALE,
					y * CAVE_WARP_SCALE,
					worldZ * CAVE_WARP_SCALE);
			double warpZ = SimplexNoise.INSTANCE.get(
					seed,
					seedCaveWarp ^ 0x9E3779B9,
					worldX * CAVE_WARP_SCALE,
					y * CAVE_WARP_SCALE,
					worldZ * CAVE_WARP_SCALE);

			double shallowWarpedX = worldX + warpX * SHALLOW_WARP_STRENGTH;
			double shallowWarpedZ = worldZ + warpZ * SHALLOW_WARP_STRENGTH;
			double deepWarpedX = worldX + warpX * DEEP_WARP_STRENGTH;
			double deepWarpedZ = worldZ + warpZ * DEEP_WARP_STRENGTH;

			// Spaghetti: weighted octave blend, abs for connected winding tunnels.
			double shallowSpaghetti = Math.abs(
					0.72 * SimplexNoise.INSTANCE.get(
							seed, seedShallowCave,
							shallowWarpedX * SHALLOW_CAVE_SCALE,
							y * SHALLOW_CAVE_SCALE,
							shallowWarpedZ * SHALLOW_CAVE_SCALE)
					+ 0.28 * SimplexNoise.INSTANCE.get(
							seed, seedShallowCave ^ 0x85EBCA6B,
							shallowWarpedX * (SHALLOW_CAVE_SCALE * 1.85),
							y * (SHALLOW_CAVE_SCALE * 1.65),
							shallowWarpedZ * (SHALLOW_CAVE_SCALE * 1.85)));

			double deepSpaghetti = Math.abs(
					0.70 * SimplexNoise.INSTANCE.get(
							seed, seedDeepCave,
							deepWarpedX * DEEP_CAVE_SCALE,
							y * DEEP_CAVE_SCALE,
							deepWarpedZ * DEEP_CAVE_SCALE)
					+ 0.30 * SimplexNoise.INSTANCE.get(
							seed, seedDeepCave ^ 0x85EBCA6B,
							deepWarpedX * (DEEP_CAVE_SCALE * 1.9),
							y * (DEEP_CAVE_SCALE * 1.7),
							deepWarpedZ * (DEEP_CAVE_SCALE * 1.9)));

			// Chambers: max of both tiers, only in strongly active cave regions.
			double chamberNoise = Math.max(
					SimplexNoise.INSTANCE.get(
							seed, seedShallowChamber,
							shallowWarpedX * SHALLOW_CHAMBER_SCALE,
							y * SHALLOW_CHAMBER_SCALE,
							shallowWarpedZ * SHALLOW_CHAMBER_SCALE),
					SimplexNoise.INSTANCE.get(
							seed, seedDeepChamber,
							deepWarpedX * DEEP_CHAMBER_SCALE,
							y * DEEP_CHAMBER_SCALE,
							deepWarpedZ * DEEP_CHAMBER_SCALE));

			// Thickness noise is sampled at the midpoint of both warped positions.
			double thicknessNoise = SimplexNoise.INSTANCE.get(
					seed,
					seedCaveThickness,
					(shallowWarpedX + deepWarpedX) * 0.5 * CAVE_THICKNESS_SCALE,
					y * CAVE_THICKNESS_SCALE,
					(shallowWarpedZ + deepWarpedZ) * 0.5 * CAVE_THICKNESS_SCALE);
			// Varying tunnel width makes some passages pinch together and others open up.
			double thicknessFactor = IlumWorldGenUtils.lerp(
					0.78, 1.26, IlumWorldGenUtils.smoothstep(-0.35, 0.35, thicknessNoise));

			// The band is the tolerance around the noise zero-crossing, so a larger band gives a
			// wider tunnel. With weight 1, region 1 and factor 1: shallow 0.092 * 1.35 ≈ 0.124 and
			// deep 0.112 * 1.55 ≈ 0.174.
			double shallowBand = (0.050 + 0.042 * shallowWeight)
					* (0.55 + 0.80 * shallowRegion) * thicknessFactor;
			double deepBand = (0.060 + 0.052 * deepWeight)
					* (0.60 + 0.95 * deepRegion) * thicknessFactor;

			boolean carveShallow = shallowRegion > 0.04
					&& shallowWeight > 0.0
					&& shallowSpaghetti < shallowBand;
			boolean carveDeep = deepRegion > 0.03
					&& deepWeight > 0.0
					&& deepSpaghetti < deepBand;
			// Chambers need extra distance from the noise zero-crossing and an active region.
			boolean carveChamber = deepRegion > 0.08
					&& chamberNoise > 0.74 - 0.16 * deepWeight;

			if (!carveShallow && !carveDeep && !carveChamber) {
				continue;
			}

			int currentId = generatedBlockChunk.getBlock(x, y, z);
			// Voxels that are already air are skipped, so the cleanup and ruby steps run only
			// around voxels carved in this call.
			if (currentId == blockIds.airId) {
				continue;
			}

			// The voxel is set to air before cleanup so that countAirSides counts it as an open
			// side.
			generatedBlockChunk.setBlock(x, y, z, blockIds.airId, 0, 0);

			// The band weights are floored at 0.50 and 0.55, so ore and ruby chances near band
			// edges keep at least half of the region strength.
			double regionMask = Math.max(shallowRegion * Math.max(0.50, shallowWeight),
					deepRegion * Math.max(0.55, deepWeight));
			cleanupExposedWalls(
					seed, worldX, worldZ, x, y, z, carveTop,
					generatedBlockChunk, surfaceCache, blockIds,
					regionMask, seedOreIron, seedOreCobalt);
			cleanupLooseEntranceBlocks(x, y, z, carveTop, generatedBlockChunk, surfaceCache, blockIds);
			tryPlaceRuby(
					seed, worldX, worldZ, x, y, z,
					generatedBlockChunk, blockIds, placedRuby, regionMask, seedRuby);
		}
	}

	/**
	 * Seeded rubble / small stalactite placement on cave floors; 280 attempts per chunk
	 * for positional variety.
	 */
	static void decorate(int seed, long index, int cx, int cz,
			@Nonnull GeneratedBlockChunk generatedBlockChunk,
			@Nonnull BlockIds blockIds) {
		if (blockIds.rubbleStoneId < 0
				&& blockIds.rubbleStoneMediumId < 0
				&& blockIds.stalactiteSmallId < 0) {
			return;
		}

		int seedShallowRegion = seed ^ 0xB529_7A4D;
		int seedDeepRegion = seed ^ 0x6C8E_9CF5;
		// The seed goes in the high bits and the chunk index is XORed in, giving each chunk its
		// own reproducible stream. Adding or removing any draw below shifts every later placement.
		long decorSeed = WorldgenMathSupport.mix64(
				(((long) seed) << 32) ^ index ^ 0xC0FF_EE04_CAFE_BABEL);
		SplittableRandom caveRandom = new SplittableRandom(decorSeed);

		int caveDecorAttempts = 280;
		for (int attempt = 0; attempt < caveDecorAttempts; attempt++) {
			int lx = caveRandom.nextInt(32);
			int lz = caveRandom.nextInt(32);
			int worldX = (cx << 5) + lx;
			int worldZ = (cz << 5) + lz;

			double shallowRegion = computeRegionMask(
					seed, seedShallowRegion, worldX, worldZ,
					SHALLOW_REGION_SCALE, -0.12, 0.52);
			double deepRegion = computeRegionMask(
					seed, seedDeepRegion, worldX, worldZ,
					DEEP_REGION_SCALE, -0.18, 0.50);
			double regionMask = Math.max(shallowRegion, deepRegion);
			if (regionMask < 0.10) {
				continue;
			}

			// nextInt(67) gives 0..66, so the start height is 8..74.
			int y = CAVE_MIN_Y + 2 + caveRandom.nextInt(Math.max(1, CAVE_MAX_Y - CAVE_MIN_Y - 2));
			int floorY = -1;
			// The scan skips existing rubble and stalactites so decor never stacks. floorY stays
			// -1 when the column is air all the way down to CAVE_MIN_Y.
			for (int yy = y; yy >= CAVE_MIN_Y; yy--) {
				int here = generatedBlockChunk.getBlock(lx, yy, lz);
				if (here != blockIds.airId
						&& here != blockIds.rubbleStoneId
						&& here != blockIds.rubbleStoneMediumId
						&& here != blockIds.stalactiteSmallId) {
					floorY = yy;
					break;
				}
			}

			if (floorY < 0) {
				continue;
			}

			int placeY = floorY + 1;
			if (placeY <= 0 || placeY >= MAX_Y - 1) {
				continue;
			}
			// Both the placement cell and the cell above it must be air.
			if (generatedBlockChunk.getBlock(lx, placeY, lz) != blockIds.airId) {
				continue;
			}
			if (generatedBlockChunk.getBlock(lx, placeY + 1, lz) != blockIds.airId) {
				continue;
			}

			// depth01 is 0 at y 60 and above and 1 at y 0. Example: placeY 30 and regionMask 0.5
			// give 0.24 * 0.825 ≈ 0.198.
			double depth01 = IlumWorldGenUtils.clamp01(
					(60.0 - placeY) / 60.0);
			double chance = (0.12 + 0.24 * depth01) * (0.40 + 0.85 * regionMask);
			if (caveRandom.nextDouble() >= chance) {
				continue;
			}

			int pick = -1;
			double roll = caveRandom.nextDouble();
			// Rolls below 0.08 give a stalactite. If no stalactite exists, those rolls fall into
			// the rubble branch. Rolls from 0.08 to 0.80 give rubble, a quarter of it medium, and
			// rolls of 0.80 and above prefer medium rubble.
			if (roll < 0.08 && blockIds.stalactiteSmallId >= 0) {
				pick = blockIds.stalactiteSmallId;
			} else if (roll < 0.80) {
				if (blockIds.rubbleStoneId >= 0 && blockIds.rubbleStoneMediumId >= 0) {
					pick = caveRandom.nextDouble() < 0.25
							? blockIds.rubbleStoneMediumId : blockIds.rubbleStoneId;
				} else {
					pick = blockIds.rubbleStoneId >= 0 ? blockIds.rubbleStoneId
							: blockIds.rubbleStoneMediumId;
				}
			} else {
				pick = blockIds.rubbleStoneMediumId >= 0 ? blockIds.rubbleStoneMediumId
						: blockIds.rubbleStoneId >= 0 ? blockIds.rubbleStoneId : blockIds.stalactiteSmallId;
			}

			// pick is still negative when every fallback is unavailable, and then nothing is
			// placed.
			if (pick >= 0) {
				generatedBlockChunk.setBlock(lx, placeY, lz, pick, 0, 0);
			}
		}
	}

	/**
	 * After carving, scans the six neighbors of a fresh cave voxel:
	 * <ol>
	 *   <li>Cliff / basalt → replaced with snow near the surface, otherwise with stone.</li>
	 *   <li>Snow / snow slab / rock ice at or above the entrance band with at least four
	 *       air sides is removed.</li>
	 *   <li>Exposed stone may become iron or cobalt ore.</li>
	 * </ol>
	 */
	private static void cleanupExposedWalls(
			int seed,
			int worldX,
			int worldZ,
			int x,
			int y,
			int z,
			int carveTop,
			@Nonnull GeneratedBlockChunk generatedBlockChunk,
			@Nonnull int[][] surfaceCache,
			@Nonnull BlockIds blockIds,
			double regionMask,
			int seedOreIron,
			int seedOreCobalt) {
		for (int[] offset : CAVE_NEIGHBORS) {
			int nx = x + offset[0];
			int ny = y + offset[1];
			int nz = z + offset[2];
			// Neighbors outside this 32x32 chunk are never edited.
			if (nx < 0 || nx >= 32
					|| nz < 0 || nz >= 32
					|| ny < 0 || ny >= MAX_Y) {
				continue;
			}

			int neighborId = generatedBlockChunk.getBlock(nx, ny, nz);
			// surfaceCache is indexed one cell higher, so each axis needs at least 33 entries for
			// nx and nz in 0..31.
			int neighborSurfaceY = surfaceCache[nx + 1][nz + 1];

			// Cliff / basalt exposed by a cave: snow near the surface, stone further down.
			if (neighborId == blockIds.cliffId
					|| (blockIds.basaltId >= 0 && neighborId == blockIds.basaltId)) {
				// If the chosen replacement id is negative the cliff or basalt is left in place,
				// and the continue still keeps it from becoming ore.
				int replacement = ny >= neighborSurfaceY - SURFACE_ROOF_THICKNESS
						? blockIds.snowId : blockIds.stoneId;
				if (replacement >= 0) {
					generatedBlockChunk.setBlock(nx, ny, nz, replacement, 0, 0);
				}
				continue;
			}

			// Snow/ice is only removed at or above this height, near the cave mouth.
			int entranceBandMinY = Math.max(CAVE_MIN_Y,
					Math.min(carveTop, neighborSurfaceY - 10));

			// Loose snow-like blobs floating in the cave ceiling read as "masses".
			if (neighborId == blockIds.snowId
					|| neighborId == blockIds.snowSlabId
					|| neighborId == blockIds.rockIceId) {
				if (ny >= entranceBandMinY
						&& countAirSides(generatedBlockChunk, nx, ny, nz, blockIds.airId) >= 4) {
					generatedBlockChunk.setBlock(nx, ny, nz, blockIds.airId, 0, 0);
				}
				continue;
			}

			// Only plain stone can become ore.
			if (neighborId != blockIds.stoneId) {
				continue;
			}

			int worldNeighborX = worldX + offset[0];
			int worldNeighborZ = worldZ + offset[2];

			if (blockIds.oreIronId >= 0 && ny >= 12 && ny <= CAVE_MAX_Y) {
				double ironN0 = SimplexNoise.INSTANCE.get(
						seed, seedOreIron,
						worldNeighborX * ORE_IRON_SCALE,
						ny * ORE_IRON_SCALE,
						worldNeighborZ * ORE_IRON_SCALE);
				double ironN1 = SimplexNoise.INSTANCE.get(
						seed, seedOreIron ^ 0x85EBCA6B,
						worldNeighborX * (ORE_IRON_SCALE * 1.7),
						ny * (ORE_IRON_SCALE * 1.5),
						worldNeighborZ * (ORE_IRON_SCALE * 1.7));
				// Vein threshold grows with the cave region strength.
				double ironBand = 0.0045 * (0.65 + 0.70 * regionMask);
				if (Math.abs(0.70 * ironN0 + 0.30 * ironN1) < ironBand) {
					generatedBlockChunk.setBlock(nx, ny, nz, blockIds.oreIronId, 0, 0);
					// Iron is tested first, and this continue stops cobalt from overwriting it.
					continue;
				}
			}

			if (blockIds.oreCobaltId >= 0 && ny >= 8 && ny <= 46) {
				double cobaltN0 = SimplexNoise.INSTANCE.get(
						seed, seedOreCobalt,
						worldNeighborX * ORE_COBALT_SCALE,
						ny * ORE_COBALT_SCALE,
						worldNeighborZ * ORE_COBALT_SCALE);
				double cobaltN1 = SimplexNoise.INSTANCE.get(
						seed, seedOreCobalt ^ 0x9E3779B9,
						worldNeighborX * (ORE_COBALT_SCALE * 1.8),
						ny * (ORE_COBALT_SCALE * 1.6),
						worldNeighborZ * (ORE_COBALT_SCALE * 1.8));
				// Example: regionMask 1 gives 0.0039, which is narrower than iron.
				double cobaltBand = 0.0030 * (0.55 + 0.75 * regionMask);
				if (Math.abs(0.75 * cobaltN0 + 0.25 * cobaltN1) < cobaltBand) {
					generatedBlockChunk.setBlock(nx, ny, nz, blockIds.oreCobaltId, 0, 0);
				}
			}
		}
	}

	/**
	 * Removes snow / ice / stone / cliff / basalt that sits isolated inside the entrance
	 * bowl after spaghetti carving. Runs in a small box around the carved voxel; rock is
	 * only removed when at least five of its sides touch air ({@code countAirSides >= 5}).
	 */
	private static void cleanupLooseEntranceBlocks(
			int x,
			int y,
			int z,
			int carveTop,
			@Nonnull GeneratedBlockChunk generatedBlockChunk,
			@Nonnull int[][] surfaceCache,
			@Nonnull BlockIds blockIds) {
		// The box spans 7x7 columns from one below to three above the carved voxel, capped so that
		// y + 1 stays inside the world.
		int minY = Math.max(CAVE_MIN_Y, y - 1);
		int maxY = Math.min(MAX_Y - 2, y + 3);

		for (int ox = -3; ox <= 3; ox++) {
			for (int oz = -3; oz <= 3; oz++) {
				int nx = x + ox;
				int nz = z + oz;
				if (nx < 0 || nx >= 32
						|| nz < 0 || nz >= 32) {
					continue;
				}

				int neighborSurfaceY = surfaceCache[nx + 1][nz + 1];
				int entranceBandMinY = Math.max(CAVE_MIN_Y,
						Math.min(carveTop, neighborSurfaceY - 10));

				for (int ny = minY; ny <= maxY; ny++) {
					if (ny < entranceBandMinY) {
						continue;
					}

					int blockId = generatedBlockChunk.getBlock(nx, ny, nz);
					boolean isSnowIce = blockId == blockIds.snowId
							|| blockId == blockIds.snowSlabId
							|| blockId == blockIds.rockIceId;
					boolean isLooseRock = blockId == blockIds.stoneId
							|| blockId == blockIds.cliffId
							|| (blockIds.basaltId >= 0 && blockId == blockIds.basaltId);

					if (!isSnowIce && !isLooseRock) {
						continue;
					}

					int airSides = countAirSides(generatedBlockChunk, nx, ny, nz, blockIds.airId);
					// Snow/ice is fragile clutter; rock needs touching air on at least five sides.
					if ((isSnowIce && airSides >= 4) || (isLooseRock && airSides >= 5)) {
						generatedBlockChunk.setBlock(nx, ny, nz, blockIds.airId, 0, 0);
					}
				}
			}
		}
	}

	private static void tryPlaceRuby(
			int seed,
			int worldX,
			int worldZ,
			int x,
			int y,
			int z,
			@Nonnull GeneratedBlockChunk generatedBlockChunk,
			@Nonnull BlockIds blockIds,
			@Nonnull boolean[] placedRuby,
			double regionMask,
			int seedRuby) {
		// placedRuby is a one-element shared flag. Once it is set, no more ruby is placed while
		// the caller reuses the same array.
		if (placedRuby[0] || blockIds.rubyId < 0) {
			return;
		}
		// Ruby appears only at y 8..34 in regions above 0.10.
		if (y < 8 || y > 34 || regionMask <= 0.10) {
			return;
		}

		// Ruby must rest on a non-air block; never float above cave air.
		if (generatedBlockChunk.getBlock(x, y - 1, z) == blockIds.airId) {
			return;
		}

		double rubyNoise = SimplexNoise.INSTANCE.get(
				seed, seedRuby,
				worldX * RUBY_SCALE,
				y * RUBY_SCALE,
				worldZ * RUBY_SCALE);
		if (rubyNoise > 0.935) {
			// The ruby replaces the voxel just carved to air.
			generatedBlockChunk.setBlock(x, y, z, blockIds.rubyId, 0, 0);
			placedRuby[0] = true;
		}
	}

	private static int countAirSides(
			@Nonnull GeneratedBlockChunk generatedBlockChunk,
			int x,
			int y,
			int z,
			int airId) {
		int airSides = 0;
		// Coordinates are clamped at chunk and world edges, so an out-of-range side reads the
		// block itself. Callers only pass non-air blocks, so those sides never count as air.
		if (generatedBlockChunk.getBlock(Math.max(0, x - 1), y, z) == airId) {
			airSides++;
		}
		if (generatedBlockChunk.getBlock(Math.min(31, x + 1), y, z) == airId) {
			airSides++;
		}
		if (generatedBlockChunk.getBlock(x, y, Math.max(0, z - 1)) == airId) {
			airSides++;
		}
		if (generatedBlockChunk.getBlock(x, y, Math.min(31, z + 1)) == airId) {
			airSides++;
		}
		if (generatedBlockChunk.getBlock(x, Math.min(MAX_Y - 1, y + 1), z) == airId) {
			airSides++;
		}
		if (generatedBlockChunk.getBlock(x, Math.max(0, y - 1), z) == airId) {
			airSides++;
		}
		return airSides;
	}

	private static double computeRegionMask(
			int seed,
			int regionSeed,
			int worldX,
			int worldZ,
			double scale,
			double min,
			double max) {
		// The noise is 2D, so a region mask is constant for the whole column.
		double raw = SimplexNoise.INSTANCE.get(seed, regionSeed, worldX * scale, worldZ * scale);
		double mask = IlumWorldGenUtils.smoothstep(min, max, raw);
		// Squaring sharpens the falloff. Example: 0.5 becomes 0.25.
		return mask * mask;
	}

	/** Smooth 0..1 weight for a vertical band between two thresholds. */
	private static double bandWeight(double y, double riseStart, double riseEnd, double fallStart,
			double fallEnd) {
		double rise = IlumWorldGenUtils.smoothstep(riseStart, riseEnd, y);
		double fall = 1.0 - IlumWorldGenUtils.smoothstep(fallStart, fallEnd, y);
		return IlumWorldGenUtils.clamp01(rise * fall);
	}
}
