/*
 * Stamps prefab structures into generated chunks of one named world, writing only the blocks that
 * fall inside the chunk being generated: one large town layout and three smaller scattered
 * prefabs. Each prefab resource is parsed once, by a line-based JSON reader, into block buckets
 * keyed by relative chunk, plus a 2D terrain footprint with a precomputed distance field. For each
 * chunk, a hash of seed, region and salt decides whether a nearby region hosts an instance and
 * where its origin sits. Neighbourhood priority checks and a shared chunk-claim map keep instances
 * apart. An accepted origin is registered in concurrent maps so later chunks find it through a
 * fast lookup. Each chunk then reshapes its terrain, pastes its slice of blocks and spawns that
 * slice's entities.
 */
package de.minonix.orbisgalactic.worldgen;

import com.hypixel.hytale.builtin.blockspawner.state.BlockSpawner;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.environment.config.Environment;
import com.hypixel.hytale.server.core.prefab.PrefabRotation;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import de.minonix.orbisgalactic.Main;
import de.minonix.orbisgalactic.OrbisGalacticLogger;
import de.minonix.orbisgalactic.config.ConfigManager;
import de.minonix.orbisgalactic.util.ChunkAccess;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Lightweight prefab "pasting" for Tatooine:
 * - Parses Hytale .prefab.json resources once at runtime
 * - On chunk generation, places ONLY blocks that intersect the current chunk slice
 */
public final class TatooinePrefabPaster {
  private TatooinePrefabPaster() {}

  // --- Mos Eisley config ---
  private static final String MOS_EISLEY_PREFAB_RESOURCE = "Server/Prefabs/Tatooine/MosEisley/MosEisley.prefab.json";

  // Default/fallback level (used only if terrain sampling fails).
  private static final int MOS_EISLEY_FALLBACK_BASE_Y = 107;

  // Terrain conforming:
  // If we don't ensure the prefab base is above nearby ground, the dunes can intersect the prefab volume
  // and "smother" parts of the village. We sample a few columns and pick a base level with a safety margin.
  private static final int MOS_EISLEY_BASE_Y_SAFETY = 4;

  // Final Y adjustment for the prefab placement.
  // Negative values move the prefab DOWN (helps reduce "floating" look on stepped dunes).
  private static final int MOS_EISLEY_Y_OFFSET = -3;

  // Ground blend layers above the prefab base; together with MOS_EISLEY_CLEAR_START_OFFSET
  // this decides where terrain clearing starts.
  private static final int MOS_EISLEY_GROUND_BLEND_LAYERS = 3;

  // Mos Eisley footprint:
  // Terrain is cleared inside the footprint so dunes don't penetrate the village,
  // and a sand platform is filled underneath (depth adapts to the local terrain).
  private static final int MOS_EISLEY_PLATFORM_DEPTH = 10;
  // Clear a bit above the prefab roof.
  private static final int MOS_EISLEY_CLEAR_TOP_MARGIN = 8;

  // Organic terrain blend (visual only):
  // Create a soft outer zone around the actual prefab footprint where the terrain transitions
  // from the Mos Eisley level back to the original dunes. The prefab itself remains untouched.
  private static final int MOS_EISLEY_OUTER_BLEND_WIDTH = 24;

  // Offset applied on top of the ground blend layers for the first cleared layer.
  private static final int MOS_EISLEY_CLEAR_START_OFFSET = -2;

  // Upper bound for remembered active origins before trimming.
  private static final int MOS_EISLEY_MAX_ACTIVE_ORIGINS = 2048;
  /**
   * Counts new registrations made by rememberActiveOrigin; the map size is only checked when this
   * count reaches a multiple of 128.
   */
  private static final AtomicInteger MOS_EISLEY_ACTIVE_ORIGIN_INSERTS = new AtomicInteger(0);

  // Base-Y cache bookkeeping (prevents unbounded growth).
  private static final int MOS_EISLEY_MAX_BASE_Y_CACHE = 4096;
  /**
   * Counts new base-Y cache entries; trimBaseYCacheIfNeeded only runs on every 256th insert.
   */
  private static final AtomicInteger MOS_EISLEY_BASE_Y_INSERTS = new AtomicInteger(0);

  // Sample relative chunk-local coords used to detect sand-heavy shores.
  // These offsets are relative to the chunk origin (0..31).
  private static final int[][] SHORE_SAMPLES = new int[][] {
      {8, 8}, {8, 24}, {24, 8}, {24, 24},
      {16, 16},
      {24, 28}, {28, 24}, {28, 28}
  };

  // Sampling offsets for estimating terrain height near the prefab.
  // These are relative to the chunk origin (0..31).
  private static final int[][] BASEY_SAMPLES = new int[][] {
      {8, 8}, {8, 24}, {24, 8}, {24, 24},
      {16, 16}
  };

  // Cached IDs (resolved lazily)
  private static volatile int ID_ENV_TATOOINE_SHORES = Integer.MIN_VALUE;
  /**
   * Integer.MIN_VALUE means the id has not been looked up yet; a failed lookup stores -1, so that
   * failure is cached and not retried.
   */
  private static volatile int ID_SOIL_SAND_WHITE = Integer.MIN_VALUE;
  /**
   * Stored only once a non-null type comes back, so a failed asset fetch is tried again on the
   * next call.
   */
  @Nullable private static volatile BlockType TYPE_SOIL_SAND_WHITE = null;
  /**
   * A negative value turns off the sandstone-to-sand pass in processTerrainForPrefab.
   */
  private static volatile int ID_ROCK_SANDSTONE = Integer.MIN_VALUE;

  // --- Mos Eisley region ("towns") ---
  // - Divide the world into big chunk-regions
  // - Each region spawns 0/1 Mos Eisley instances (hash + probability)
  // - A placed instance can freely cross region borders.
  private static final int MOS_EISLEY_REGION_SIZE_CHUNKS = 7; // 7x7 chunks = 224x224 blocks
  /**
   * Mixed into the region seed so the town's per-region roll does not line up with the scatter
   * prefabs' rolls, which use their own salts.
   */
  private static final long MOS_EISLEY_REGION_SALT = 0x4d4f435f4549534cL;

  // Controls how often a region tries to spawn a Mos Eisley instance.
  // Config-tunable (cached lazily to avoid repeated lookups).
  private static volatile double CACHED_MOS_EISLEY_SPAWN_CHANCE = -1.0;

  /**
   * Reads the spawn chance from the config on first use and caches it in a volatile field; -1
   * marks it unset, so a negative configured value is never cached and is read from the config
   * again on every call.
   */
  private static double getMosEisleyRegionSpawnChance() {
	double cached = CACHED_MOS_EISLEY_SPAWN_CHANCE;
	if (cached >= 0.0) {
	  return cached;
	}
	Main plugin = Main.get();
	ConfigManager configManager = plugin.getConfigManager();
	cached = configManager.getTatooineConfig().getMosEisleySpawnChance();
	CACHED_MOS_EISLEY_SPAWN_CHANCE = cached;
	return cached;
  }

  // Spacing/spam control (do not spawn two Mos Eisley villages too close to each other).
  // We use a deterministic "best in neighborhood" decision so neighboring chunks agree without comms/caching.
  private static final int MOS_EISLEY_MIN_REGION_SEPARATION = 3;
  /**
   * XORed into the mixed region seed to get a spacing priority that does not repeat the spawn roll
   * drawn from the same seed.
   */
  private static final long MOS_EISLEY_SPACING_SALT = 0x5A11D1A5E1A5E5ECL;

  // --- Mos Eisley organic edge shape ---
  // Adds noise so the footprint edge doesn't look like a perfect rectangle.
  private static final long MOS_EISLEY_EDGE_JITTER_SALT = 0x2b992ddfa23249d6L;
  // Cell size for the lattice noise (bigger = smoother/larger blobs).
  private static final int MOS_EISLEY_EDGE_NOISE_CELL = 128;
  // Max shrink in blocks.
  private static final double MOS_EISLEY_EDGE_MAX_SHRINK = 1.0;

  // Prefab footprint conforming:
  // Allow a small vertical slack around the dominant ground level so slightly buried helper blocks
  // do not break terrain following, while ignoring floating/isolated decorative columns.
  private static final int PREFAB_FOOTPRINT_GROUND_SLACK = 4;

  // Air layers cleared above the existing surface inside the blend band.
  private static final int SURFACE_DECORATION_CLEAR_MARGIN = 2;

  // Margin (in blocks) around the footprint covered by the distance field.
  private static final int EDT_MARGIN = 32;

  // Golden-ratio gamma as used by SplittableRandom.
  private static final long SPLITTABLE_GOLDEN_GAMMA = 0x9E3779B97F4A7C15L;

  // --- Mos Eisley doors ---
  // Resolved lazily to avoid asset map issues at class-load time.
  private static volatile int ID_DOOR_SMALL = Integer.MIN_VALUE;
  private static volatile int ID_DOOR = Integer.MIN_VALUE;

  /**
   * Block id to BlockType, filled lazily by pasteChunkSlice; ids with no asset are stored as
   * BlockType.EMPTY, so the asset map is asked about each id at most about once.
   */
  private static final ConcurrentHashMap<Integer, BlockType> BLOCK_TYPE_CACHE = new ConcurrentHashMap<>();

  /**
   * Resolves the small door's block id on first use; a throwing lookup caches -1. pasteChunkSlice
   * compares every pasted block id against this value to choose the door settings mask.
   */
  private static int getDoorSmallId() {
	int cached = ID_DOOR_SMALL;
	if (cached != Integer.MIN_VALUE) return cached;
	try {
	  cached = BlockType.getAssetMap().getIndex("OrbisGalactic_Mos_Eisley_Door_Small_Sandstone");
	} catch (Throwable ignored) {
	  cached = -1;
	}
	ID_DOOR_SMALL = cached;
	return cached;
  }

  /**
   * Same lazy, cached lookup as getDoorSmallId, for the regular door block.
   */
  private static int getDoorId() {
	int cached = ID_DOOR;
	if (cached != Integer.MIN_VALUE) return cached;
	try {
	  cached = BlockType.getAssetMap().getIndex("OrbisGalactic_Mos_Eisley_Door_Sandstone");
	} catch (Throwable ignored) {
	  cached = -1;
	}
	ID_DOOR = cached;
	return cached;
  }

  /**
   * Environment index used by isMostlyTatooineShore; when it cannot be resolved, -1 is cached and
   * every shore check returns false.
   */
  private static int getEnvTatooineShoresId() {
	int cached = ID_ENV_TATOOINE_SHORES;
	if (cached != Integer.MIN_VALUE) return cached;
	int id;
	try {
	  id = Environment.getAssetMap().getIndex("Env_Tatooine_Shores");
	} catch (Throwable ignored) {
	  id = -1;
	}
	ID_ENV_TATOOINE_SHORES = id;
	return id;
  }

  /**
   * Block id of the sand used for fills, paints and sandstone replacement; a negative id makes
   * processTerrainForPrefab return without touching any column.
   */
  private static int getSoilSandWhiteId() {
	int cached = ID_SOIL_SAND_WHITE;
	if (cached != Integer.MIN_VALUE) return cached;
	int id;
	try {
	  id = BlockType.getAssetMap().getIndex("Soil_Sand_White");
	} catch (Throwable ignored) {
	  id = -1;
	}
	ID_SOIL_SAND_WHITE = id;
	return id;
  }

  /**
   * Returns the sand BlockType, resolving it through the cached id; null when the id is negative
   * or the asset lookup throws or returns nothing.
   */
  @Nullable
  private static BlockType getSoilSandWhiteType() {
	BlockType cached = TYPE_SOIL_SAND_WHITE;
	if (cached != null) return cached;
	int id = getSoilSandWhiteId();
	if (id < 0) return null;
	BlockType t;
	try {
	  t = BlockType.getAssetMap().getAsset(id);
	} catch (Throwable ignored) {
	  t = null;
	}
	if (t != null) {
	  TYPE_SOIL_SAND_WHITE = t;
	}
	return t;
  }

  /**
   * Resolves the sandstone id once; -1 disables the rock replacement pass.
   */
  private static int getRockSandstoneId() {
	int cached = ID_ROCK_SANDSTONE;
	if (cached != Integer.MIN_VALUE) return cached;
	int id;
	try {
	  id = BlockType.getAssetMap().getIndex("Rock_Sandstone");
	} catch (Throwable ignored) {
	  id = -1;
	}
	ID_ROCK_SANDSTONE = id;
	return id;
  }
  /**
   * One placed instance, shared read-only across threads through the active-origin maps. It holds
   * the origin chunk and its world corner, the base Y and ceiling of the cleared volume, the
   * inclusive world XZ box of all prefab blocks, a per-instance id, and the footprint with its
   * padding distance.
   */
  private static final class RegionOrigin {
	final int originChunkX;
	final int originChunkZ;
	final int originWorldX;
	final int baseY;
	final int originWorldZ;
	final int prefabTopY;
	final int minWorldX;
	final int maxWorldX;
	final int minWorldZ;
	final int maxWorldZ;
	/**
	 * Low 32 bits of the mixed region seed; it seeds the edge noise and is passed to entity
	 * spawning.
	 */
	final int worldgenId;
	@Nullable final PrefabFootprint terrainFootprint;
	/**
	 * Distance in blocks from the footprint within which a column still counts as inside; the
	 * blend band starts beyond it.
	 */
	final int terrainFootprintPadding;

	private RegionOrigin(int originChunkX,
							 int originChunkZ,
							 int originWorldX,
							 int originWorldZ,
							 int baseY,
							 int prefabTopY,
							 int minWorldX,
							 int maxWorldX,
							 int minWorldZ,
							 int maxWorldZ,
							 int worldgenId,
							 @Nullable PrefabFootprint terrainFootprint,
							 int terrainFootprintPadding) {
	  this.originChunkX = originChunkX;
	  this.originChunkZ = originChunkZ;
	  this.originWorldX = originWorldX;
	  this.originWorldZ = originWorldZ;
	  this.baseY = baseY;
	  this.prefabTopY = prefabTopY;
	  this.minWorldX = minWorldX;
	  this.maxWorldX = maxWorldX;
	  this.minWorldZ = minWorldZ;
	  this.maxWorldZ = maxWorldZ;
	  this.worldgenId = worldgenId;
	  this.terrainFootprint = terrainFootprint;
	  this.terrainFootprintPadding = terrainFootprintPadding;
	}
  }

  /**
   * Entry point for one generated chunk. It returns unless the chunk has a world whose name
   * matches, then runs the town pass followed by each scatter pass in a fixed order, so blend-band
   * edits from later passes are written after earlier ones in the same chunk.
   */
  public static void tryPasteAllPrefabs(@Nonnull ChunkAccess chunk, int worldSeed) {
	if (chunk.getWorld() == null) return;
	if (!TatooineWorlds.TATOOINE_WORLD_NAME.equals(chunk.getWorld().getName())) return;

	tryPasteMosEisley(chunk, worldSeed);
	tryPasteScatterPrefab(chunk, worldSeed, HOMESTEAD_PREFAB);
	tryPasteScatterPrefab(chunk, worldSeed, HANGAR_PREFAB);
	tryPasteScatterPrefab(chunk, worldSeed, RESCUE_POD_PREFAB);
  }

  /**
   * Takes one of two paths. If the chunk is already indexed under a registered origin, it is
   * handled at once. Otherwise nearby regions are searched, and the first origin that reaches the
   * chunk is registered. Either way terrain is reshaped over footprint and blend band, while
   * blocks and entities are only placed in chunks that overlap the block box.
   */
  public static void tryPasteMosEisley(@Nonnull ChunkAccess chunk, int worldSeed) {
	if (chunk.getWorld() == null) return;
	if (!TatooineWorlds.TATOOINE_WORLD_NAME.equals(chunk.getWorld().getName())) return;

	// Null when the resource failed to load; the load is only attempted once, so after a failure
	// the town never appears in that run.
	PrefabChunkIndex index = getOrLoadMosEisleyIndex();
	if (index == null) return;

	int cx = chunk.getX();
	int cz = chunk.getZ();

	// Fast path: if a nearby Mos Eisley is already registered, check instantly.
	RegionOrigin fastActive = MOS_EISLEY_ACTIVE_ORIGINS_BY_CHUNK.get(WorldgenMathSupport.chunkKey(cx, cz));
	if (fastActive != null) {
	  // Chunk offsets from the origin chunk select the matching bucket in blocksByChunk, which the
	  // loader keyed the same way.
	  int relCx = cx - fastActive.originChunkX;
	  int relCz = cz - fastActive.originChunkZ;

	  // Shifting by 5 multiplies by 32: chunk 3 spans world X 96 to 127.
	  int chunkMinX = cx << 5;
	  int chunkMinZ = cz << 5;
	  int chunkMaxX = chunkMinX + 31;
	  int chunkMaxZ = chunkMinZ + 31;

	  int blendMinWorldX = fastActive.minWorldX - MOS_EISLEY_OUTER_BLEND_WIDTH;
	  int blendMaxWorldX = fastActive.maxWorldX + MOS_EISLEY_OUTER_BLEND_WIDTH;
	  int blendMinWorldZ = fastActive.minWorldZ - MOS_EISLEY_OUTER_BLEND_WIDTH;
	  int blendMaxWorldZ = fastActive.maxWorldZ + MOS_EISLEY_OUTER_BLEND_WIDTH;

	  // Skips chunks that lie wholly outside the block box widened on every side by the blend
	  // width.
	  if (chunkMaxX < blendMinWorldX || chunkMinX > blendMaxWorldX
		  || chunkMaxZ < blendMinWorldZ || chunkMinZ > blendMaxWorldZ) {
		return;
	  }

	  // True when the chunk overlaps the rectangular block box, not the finer column footprint;
	  // only then are clearing, platform fill, rock replacement, pasting and entity spawning done.
	  boolean intersectsFootprint = chunkMaxX >= fastActive.minWorldX
		  && chunkMinX <= fastActive.maxWorldX
		  && chunkMaxZ >= fastActive.minWorldZ
		  && chunkMinZ <= fastActive.maxWorldZ;

	  ChunkBlocks blocks = index.blocksByChunk.get(WorldgenMathSupport.chunkKey(relCx, relCz));

	  // Shape terrain each chunk that overlaps the blend band (prevents sharp "patch boundaries").
	  processTerrainForPrefab(
		  chunk,
		  fastActive,
		  MOS_EISLEY_OUTER_BLEND_WIDTH,
		  MOS_EISLEY_PLATFORM_DEPTH,
		  intersectsFootprint
	  );

	  // The prefab itself is only placed inside its footprint.
	  if (!intersectsFootprint) {
		return;
	  }

	  // blocks is null for a relative chunk that holds no prefab blocks, such as one reached only
	  // by the blend band.
	  if (blocks != null && blocks.size != 0) {
		pasteChunkSlice(chunk, blocks, fastActive.originWorldX, fastActive.baseY, fastActive.originWorldZ);
	  }

	  // Spawn prefab entities for this chunk as well.
	  trySpawnMosEisleyEntitiesForChunk(chunk, fastActive, relCx, relCz, worldSeed);

	  return;
	}

	// Determine the Mos Eisley chunk range relative to the prefab origin.
	int maxAbsDx = Math.max(Math.abs(index.minRelChunkX), Math.abs(index.maxRelChunkX));
	int maxAbsDz = Math.max(Math.abs(index.minRelChunkZ), Math.abs(index.maxRelChunkZ));

	// Search radius in regions: ceil(maxAbs / region size) + 1. Blocks spanning relative chunks
	// -3..4 give maxAbs 4, (4 + 6) / 7 = 1, radius 2, so a 5x5 square of regions is examined.
	int regionRadiusX = (maxAbsDx + MOS_EISLEY_REGION_SIZE_CHUNKS - 1) / MOS_EISLEY_REGION_SIZE_CHUNKS + 1;
	int regionRadiusZ = (maxAbsDz + MOS_EISLEY_REGION_SIZE_CHUNKS - 1) / MOS_EISLEY_REGION_SIZE_CHUNKS + 1;

	// floorDiv keeps negative chunks in the correct region: chunk -1 falls in region -1, where
	// plain division would give 0.
	int rx0 = Math.floorDiv(cx, MOS_EISLEY_REGION_SIZE_CHUNKS);
	int rz0 = Math.floorDiv(cz, MOS_EISLEY_REGION_SIZE_CHUNKS);

	for (int drx = -regionRadiusX; drx <= regionRadiusX; drx++) {
	  for (int drz = -regionRadiusZ; drz <= regionRadiusZ; drz++) {
		// Null when the region does not roll a spawn, loses to a neighbour, fails the shore test,
		// or its footprint and blend band cannot reach this chunk.
		RegionOrigin origin = computeRegionOrigin(chunk, worldSeed, rx0 + drx, rz0 + drz, index);
		if (origin == null) continue;

		int relCx = cx - origin.originChunkX;
		int relCz = cz - origin.originChunkZ;

		int chunkMinX = cx << 5;
		int chunkMinZ = cz << 5;
		int chunkMaxX = chunkMinX + 31;
		int chunkMaxZ = chunkMinZ + 31;

		// Shape terrain each chunk that overlaps the blend band (prevents sharp "patch boundaries").
		int blendMinWorldX = origin.minWorldX - MOS_EISLEY_OUTER_BLEND_WIDTH;
		int blendMaxWorldX = origin.maxWorldX + MOS_EISLEY_OUTER_BLEND_WIDTH;
		int blendMinWorldZ = origin.minWorldZ - MOS_EISLEY_OUTER_BLEND_WIDTH;
		int blendMaxWorldZ = origin.maxWorldZ + MOS_EISLEY_OUTER_BLEND_WIDTH;

		if (chunkMaxX < blendMinWorldX || chunkMinX > blendMaxWorldX
			|| chunkMaxZ < blendMinWorldZ || chunkMinZ > blendMaxWorldZ) {
		  continue;
		}

		boolean intersectsFootprint = chunkMaxX >= origin.minWorldX
			&& chunkMinX <= origin.maxWorldX
			&& chunkMaxZ >= origin.minWorldZ
			&& chunkMinZ <= origin.maxWorldZ;

		// First sight of an origin registers it and claims its chunks; false means another
		// placement already holds one of those chunks, and the origin is skipped for this chunk.
		if (!rememberActiveOrigin(worldSeed, origin)) continue;

		ChunkBlocks blocks = index.blocksByChunk.get(WorldgenMathSupport.chunkKey(relCx, relCz));

		processTerrainForPrefab(
			chunk,
			origin,
			MOS_EISLEY_OUTER_BLEND_WIDTH,
			MOS_EISLEY_PLATFORM_DEPTH,
			intersectsFootprint
		);

		// The prefab itself is only placed inside its footprint.
		if (!intersectsFootprint) {
		  // The scan ends at the first registered origin whose blend band reaches this chunk,
		  // whether or not the chunk overlaps its block box; origins later in the scan are not
		  // tried here.
		  return;
		}

		if (blocks != null && blocks.size != 0) {
		  pasteChunkSlice(chunk, blocks, origin.originWorldX, origin.baseY, origin.originWorldZ);
		}

		// Spawn prefab entities for this chunk as well.
		trySpawnMosEisleyEntitiesForChunk(chunk, origin, relCx, relCz, worldSeed);
		return;
	  }
	}
  }

  // --- Mos Eisley placement bookkeeping (prevents border-seam duplication) ---
  // Keyed by (worldSeed, originChunkX, originChunkZ) so we only apply/register a unique instance once.
  private static final ConcurrentHashMap<Long, RegionOrigin> MOS_EISLEY_ACTIVE_ORIGINS = new ConcurrentHashMap<>();
  // Chunk-key -> origin so we can quickly determine if a chunk overlaps a placed footprint.
  private static final ConcurrentHashMap<Long, RegionOrigin> MOS_EISLEY_ACTIVE_ORIGINS_BY_CHUNK = new ConcurrentHashMap<>();
  // Origin key -> whether the first chunk the origin reached was mostly shore, so all its chunks agree.
  private static final ConcurrentHashMap<Long, Boolean> MOS_EISLEY_SHORE_BY_ORIGIN = new ConcurrentHashMap<>();

  /**
   * Puts the seed in the high 32 bits and XORs in the chunk key, so one origin chunk under
   * different seeds gets different keys. The base-Y caches build their keys the same way, which
   * lets eviction remove the matching base Y with the same key.
   */
  private static long originKey(int worldSeed, int originChunkX, int originChunkZ) {
	return ((long) worldSeed << 32) ^ WorldgenMathSupport.chunkKey(originChunkX, originChunkZ);
  }

  /**
   * Maps every chunk overlapping the block box widened by the blend width to this origin. Example:
   * minWorldX 100, maxWorldX 300 and width 24 give X 76..324, which is chunks 2 through 10.
   */
  private static void indexActiveOriginByChunk(@Nonnull RegionOrigin origin) {
	int minWorldX = origin.minWorldX - MOS_EISLEY_OUTER_BLEND_WIDTH;
	int maxWorldX = origin.maxWorldX + MOS_EISLEY_OUTER_BLEND_WIDTH;
	int minWorldZ = origin.minWorldZ - MOS_EISLEY_OUTER_BLEND_WIDTH;
	int maxWorldZ = origin.maxWorldZ + MOS_EISLEY_OUTER_BLEND_WIDTH;

	int minChunkX = Math.floorDiv(minWorldX, 32);
	int maxChunkX = Math.floorDiv(maxWorldX, 32);
	int minChunkZ = Math.floorDiv(minWorldZ, 32);
	int maxChunkZ = Math.floorDiv(maxWorldZ, 32);

	for (int cx = minChunkX; cx <= maxChunkX; cx++) {
	  for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
		MOS_EISLEY_ACTIVE_ORIGINS_BY_CHUNK.put(WorldgenMathSupport.chunkKey(cx, cz), origin);
	  }
	}
  }

  /**
   * Mirror of indexActiveOriginByChunk. The two-argument remove only deletes entries still
   * pointing at this origin, so a chunk later re-indexed to another origin keeps that entry.
   */
  private static void deindexActiveOriginByChunk(@Nonnull RegionOrigin origin) {
	int minWorldX = origin.minWorldX - MOS_EISLEY_OUTER_BLEND_WIDTH;
	int maxWorldX = origin.maxWorldX + MOS_EISLEY_OUTER_BLEND_WIDTH;
	int minWorldZ = origin.minWorldZ - MOS_EISLEY_OUTER_BLEND_WIDTH;
	int maxWorldZ = origin.maxWorldZ + MOS_EISLEY_OUTER_BLEND_WIDTH;

	int minChunkX = Math.floorDiv(minWorldX, 32);
	int maxChunkX = Math.floorDiv(maxWorldX, 32);
	int minChunkZ = Math.floorDiv(minWorldZ, 32);
	int maxChunkZ = Math.floorDiv(maxWorldZ, 32);

	for (int cx = minChunkX; cx <= maxChunkX; cx++) {
	  for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
		MOS_EISLEY_ACTIVE_ORIGINS_BY_CHUNK.remove(WorldgenMathSupport.chunkKey(cx, cz), origin);
	  }
	}
  }

  /**
   * Static synchronized, sharing the class lock with tryClaimPlacement and
   * rememberScatterActiveOrigin, so check, claim and index happen as one step. An already known
   * origin returns true at once. A new one claims its chunks, is indexed, and on every 128th new
   * insert the map is trimmed.
   */
  private static synchronized boolean rememberActiveOrigin(int worldSeed, @Nonnull RegionOrigin origin) {
	long oKey = originKey(worldSeed, origin.originChunkX, origin.originChunkZ);
	RegionOrigin existing = MOS_EISLEY_ACTIVE_ORIGINS.putIfAbsent(oKey, origin);
	if (existing != null) {
	  return true;
	}

	// A failed claim removes the tentative entry again, so no map refers to an origin that owns no
	// chunks.
	if (!tryClaimPlacement(origin)) {
	  MOS_EISLEY_ACTIVE_ORIGINS.remove(oKey, origin);
	  return false;
	}

	indexActiveOriginByChunk(origin);

	int n = MOS_EISLEY_ACTIVE_ORIGIN_INSERTS.incrementAndGet();
	// n & 0x7F is zero only on multiples of 128, so the size check runs once per 128 new origins.
	if ((n & 0x7F) != 0) { // every 128 inserts
	  return true;
	}

	int size = MOS_EISLEY_ACTIVE_ORIGINS.size();
	if (size <= MOS_EISLEY_MAX_ACTIVE_ORIGINS) {
	  return true;
	}

	// Removes at least 64 entries once the map holds more than 2048. Key iteration order in
	// ConcurrentHashMap is not insertion order, so the evicted origins are arbitrary. Each one
	// loses its chunk index, its claims and its cached base Y, and a later chunk that reaches it
	// computes and registers it again.
	int toRemove = size - MOS_EISLEY_MAX_ACTIVE_ORIGINS;
	if (toRemove < 64) toRemove = 64;

	int removed = 0;
	for (Long k : MOS_EISLEY_ACTIVE_ORIGINS.keySet()) {
	  RegionOrigin removedOrigin = MOS_EISLEY_ACTIVE_ORIGINS.remove(k);
	  if (removedOrigin != null) {
		deindexActiveOriginByChunk(removedOrigin);
		releasePlacement(removedOrigin);
		MOS_EISLEY_BASE_Y_BY_ORIGIN.remove(k);
	  }
	  if (++removed >= toRemove) break;
	}
	return true;
  }

  /**
   * Drops at least 128 arbitrary entries once the cache exceeds 4096. A dropped origin's base Y is
   * recomputed from whichever chunk asks next.
   */
  private static void trimBaseYCacheIfNeeded() {
	int size = MOS_EISLEY_BASE_Y_BY_ORIGIN.size();
	if (size <= MOS_EISLEY_MAX_BASE_Y_CACHE) return;
	int toRemove = size - MOS_EISLEY_MAX_BASE_Y_CACHE;
	if (toRemove < 128) toRemove = 128;
	int removed = 0;
	for (Long k : MOS_EISLEY_BASE_Y_BY_ORIGIN.keySet()) {
	  MOS_EISLEY_BASE_Y_BY_ORIGIN.remove(k);
	  if (++removed >= toRemove) break;
	}
  }

  // Cache baseY per prefab origin to avoid repeatedly sampling heights.
  private static final ConcurrentHashMap<Long, Integer> MOS_EISLEY_BASE_Y_BY_ORIGIN = new ConcurrentHashMap<>();

  /**
   * Samples five columns of the chunk being generated, not the origin chunk. Heights strictly
   * between 0 and 319 are kept, sorted, and the median plus the safety margin is clamped to
   * 1..319. Example: 100, 104, 102, 110 and 101 sort to 100, 101, 102, 104, 110; the median 102
   * gives 106. With no usable sample, or on any exception, the fallback 107 is used.
   */
  private static int getOrComputeMosEisleyBaseY(@Nonnull ChunkAccess chunk, int worldSeed, int originChunkX, int originChunkZ) {
	long key = ((long) worldSeed << 32) ^ WorldgenMathSupport.chunkKey(originChunkX, originChunkZ);
	Integer cached = MOS_EISLEY_BASE_Y_BY_ORIGIN.get(key);
	if (cached != null) return cached;

	int computed = MOS_EISLEY_FALLBACK_BASE_Y;
	try {
	  int[] hs = new int[BASEY_SAMPLES.length];
	  int n = 0;
	  for (int[] p : BASEY_SAMPLES) {
		int lx = p[0];
		int lz = p[1];
		int worldX = (chunk.getX() << 5) + lx;
		int worldZ = (chunk.getZ() << 5) + lz;
		int h = chunk.getHeight(worldX, worldZ);
		// Heights of 0 or less and 319 or more count as failed samples and are left out of the
		// median.
		if (h > 0 && h < 319) {
		  hs[n++] = h;
		}
	  }
	  if (n > 0) {
		// Exchange sort over at most five values; only the first n slots are valid.
		for (int i = 0; i < n - 1; i++) {
		  for (int j = i + 1; j < n; j++) {
			if (hs[j] < hs[i]) {
			  int t = hs[i];
			  hs[i] = hs[j];
			  hs[j] = t;
			}
		  }
		}
		// With an even count n / 2 picks the upper middle value: for four samples, index 2.
		int median = hs[n / 2];
		computed = Math.max(1, Math.min(319, median + MOS_EISLEY_BASE_Y_SAFETY));
	  }
	} catch (Throwable ignored) {
	  computed = MOS_EISLEY_FALLBACK_BASE_Y;
	}

	// putIfAbsent lets the first stored value win a concurrent race, so every caller gets the same
	// base Y for one origin.
	Integer existing = MOS_EISLEY_BASE_Y_BY_ORIGIN.putIfAbsent(key, computed);
	if (existing == null) {
	  int n = MOS_EISLEY_BASE_Y_INSERTS.incrementAndGet();
	  if ((n & 0xFF) == 0) { // every 256 inserts
		trimBaseYCacheIfNeeded();
	  }
	}
	return existing != null ? existing : computed;
  }

  /**
   * Spawns the prefab entities recorded for one relative chunk, placed from the origin corner and
   * base Y with no rotation. The origin's worldgenId is passed on, or a mix of seed and origin
   * chunk when that id is 0.
   */
  private static void trySpawnMosEisleyEntitiesForChunk(
	  @Nonnull ChunkAccess chunk,
	  @Nonnull RegionOrigin origin,
	  int relChunkX,
	  int relChunkZ,
	  int worldSeed
  ) {
	PrefabEntitySupport.PrefabEntityChunkIndex entities = getOrLoadMosEisleyEntities();
	if (entities == null) return;

	int worldgenId = origin.worldgenId != 0
		? origin.worldgenId
		: (int) WorldgenMathSupport.mix64(((long) worldSeed << 32) ^ (long) origin.originChunkX ^ ((long) origin.originChunkZ * 31L));

	PrefabEntitySupport.spawnEntitiesForRelativeChunk(
		chunk,
		entities,
		relChunkX,
		relChunkZ,
		origin.originWorldX,
		origin.baseY,
		origin.originWorldZ,
		PrefabRotation.ROTATION_0,
		worldgenId
	);
  }
  /**
   * Walks one bucket's 6-int entries (relX, relY, relZ, block id, rotation, filler), offsets them
   * by origin and base Y, and writes each through setBlockPreloadSafe. Entries outside Y 0..319
   * are skipped. The two door ids get their own settings mask. Entries carrying a spawner id and a
   * filler of 0 also get a BlockSpawner state.
   */
  private static void pasteChunkSlice(
	  @Nonnull ChunkAccess chunk,
	  @Nonnull ChunkBlocks blocks,
	  int originWorldX,
	  int baseY,
	  int originWorldZ
  ) {
	// Block place settings for regular prefab blocks.
	final int settingsPaste = (1 << 0) | (1 << 1) | (1 << 2) | (1 << 3) | (1 << 4);

	// Settings variant used for the door blocks.
	final int settingsStateful = (1 << 1) | (1 << 2) | (0 << 3) | (0 << 4);

	int doorSmallId = getDoorSmallId();
	int doorId = getDoorId();

	for (int i = 0; i < blocks.size; i += 6) {
	  // Same entry index ChunkBlocks.add used as the key for spawner ids.
	  int entryIdx = i / 6;
	  int relX = blocks.data[i];
	  int relY = blocks.data[i + 1];
	  int relZ = blocks.data[i + 2];
	  int blockId = blocks.data[i + 3];
	  int rotIdx = blocks.data[i + 4];
	  int filler = blocks.data[i + 5];
	  // The loader only stores ids of 0 or more; this check keeps anything else from reaching the
	  // asset map.
	  if (blockId < 0) continue;

	  int worldX = originWorldX + relX;
	  int worldY = baseY + relY;
	  int worldZ = originWorldZ + relZ;
	  if (worldY < 0 || worldY >= 320) continue;

	  // An asset that cannot be found is cached as BlockType.EMPTY, so later entries with that id
	  // skip the lookup.
	  BlockType bt = BLOCK_TYPE_CACHE.get(blockId);
	  if (bt == null) {
		bt = BlockType.getAssetMap().getAsset(blockId);
		if (bt == null) {
		  bt = BlockType.EMPTY;
		}
		BLOCK_TYPE_CACHE.put(blockId, bt);
	  }
	  // A negative rotation index is written as rotation 0.
	  int r = rotIdx < 0 ? 0 : rotIdx;

	  int settings = settingsPaste;
	  if (blockId == doorSmallId || blockId == doorId) {
		settings = settingsStateful;
	  }

	  setBlockPreloadSafe(chunk, worldX, worldY, worldZ, blockId, bt, r, filler, settings);

	  String spawnerId = blocks.getSpawnerId(entryIdx);
	  // Entries with a nonzero filler value are pasted but receive no spawner state.
	  if (spawnerId != null && filler == 0) {
		installBlockSpawnerState(chunk, worldX, worldY, worldZ, bt, r, spawnerId);
	  }
	}
  }

  /**
   * Builds the spawner's component holder from the block type's default holder via clone, or a new
   * registry holder when the type has none. It adds a BlockSpawner carrying the given id and
   * writes block and holder together through setState.
   */
  private static void installBlockSpawnerState(
	  @Nonnull ChunkAccess chunk,
	  int worldX,
	  int y,
	  int worldZ,
	  @Nonnull BlockType spawnerType,
	  int rotationIndex,
	  @Nonnull String blockSpawnerId
  ) {
	Holder<ChunkStore> defaultComponents = spawnerType.getBlockEntity();
	Holder<ChunkStore> spawnerComponents = defaultComponents != null
		? defaultComponents.clone()
		: ChunkStore.REGISTRY.newHolder();
	spawnerComponents.putComponent(BlockSpawner.getComponentType(), new BlockSpawner(blockSpawnerId));
	chunk.setState(worldX, y, worldZ, spawnerType, rotationIndex, spawnerComponents);
  }

  /**
   * Wraps setBlock so any throwable becomes false and one failed write does not abort the
   * surrounding loop; no caller in this class reads the result.
   */
  private static boolean setBlockPreloadSafe(
	  @Nonnull ChunkAccess chunk,
	  int worldX,
	  int y,
	  int worldZ,
	  int blockId,
	  @Nonnull BlockType blockType,
	  int rotationIndex,
	  int filler,
	  int settings
  ) {
	try {
	  return chunk.setBlock(worldX, y, worldZ, blockId, blockType, rotationIndex, filler, settings);
	} catch (Throwable ignored) {
	  return false;
	}
  }

  /**
   * Reshapes the 32x32 columns of one chunk for one origin. Blend-band columns, beyond the padding
   * but within the blend width minus edge noise, get a surface lerped from the base surface toward
   * their own height. Columns within the padding, in a chunk overlapping the block box, are
   * cleared above the start level, filled with sand below base Y, and have sandstone near the top
   * turned into sand.
   */
  private static void processTerrainForPrefab(
	  @Nonnull ChunkAccess chunk,
	  @Nonnull RegionOrigin origin,
	  int outerBlendWidth,
	  int platformDepth,
	  boolean intersectsFootprint
  ) {
	int sandId = getSoilSandWhiteId();
	if (sandId < 0) return;
	BlockType sandType = getSoilSandWhiteType();
	if (sandType == null) return;
	int rockId = getRockSandstoneId();
	// Block place settings for terrain edits.
	final int settings = (1 << 0) | (1 << 1) | (1 << 2) | (1 << 3) | (1 << 4);

	int chunkMinX = chunk.getX() << 5;
	int chunkMinZ = chunk.getZ() << 5;

	int baseY = origin.baseY;
	int innerPadding = origin.terrainFootprintPadding;
	// The extra 0.001 keeps columns exactly at the padding distance inside despite floating-point
	// rounding in the square root.
	double footprintLimit = innerPadding + 0.001;
	// The prefab rests on the layer just below base Y, so that layer is the target surface at the
	// inner edge of the blend.
	int baseSurfaceY = Math.max(0, Math.min(319, baseY - 1));

	boolean canClear = intersectsFootprint && baseY >= 0 && baseY < 320;
	int desiredTopY = Math.max(baseY, Math.min(319, origin.prefabTopY));
	// Clearing starts at base Y + 3 - 2, one block above base Y: base 100 clears from 101 upward.
	int clearStartY = baseY + MOS_EISLEY_GROUND_BLEND_LAYERS + MOS_EISLEY_CLEAR_START_OFFSET;
	if (clearStartY < 0) clearStartY = 0;
	if (clearStartY > 319) canClear = false;

	boolean canFill = intersectsFootprint && platformDepth > 0;
	// The platform spans base Y minus depth up to base Y - 1: base 100 and depth 10 give 90..99.
	int fillStartY = Math.max(0, baseY - platformDepth);
	int fillEndY = Math.min(319, baseY - 1);
	if (fillEndY < fillStartY) canFill = false;

	boolean canReplace = intersectsFootprint && rockId >= 0;
	// Ceiling for the sandstone scan, clamped into 0..319.
	int yMaxCap = Math.min(319, Math.max(0, origin.prefabTopY));
	int scanDepthBelowSurface = 24;

	for (int lx = 0; lx < 32; lx++) {
	  for (int lz = 0; lz < 32; lz++) {
		int worldX = chunkMinX + lx;
		int worldZ = chunkMinZ + lz;

		// Compute distance to the prefab footprint so we can blend the visual transition.
		double d = distanceToTerrainFootprint(origin, worldX, worldZ);

		if (outerBlendWidth > 0 && Double.isFinite(d) && d > innerPadding) {
		  // Edge noise lies in [0, 1), so with width 24 the effective blend width ranges over (23,
		  // 24]; the outline wobbles by up to one block.
		  double shrink = MOS_EISLEY_EDGE_MAX_SHRINK * edgeNoise01(worldX, worldZ, origin.worldgenId);
		  double effectiveWidth = outerBlendWidth - shrink;
		  if (effectiveWidth > 0.5) {
			double blendDistance = d - innerPadding;
			if (blendDistance <= effectiveWidth) {
			  // Determine the natural terrain height at this column.
			  int existingTop;
			  try {
				existingTop = chunk.getHeight(worldX, worldZ);
			  } catch (Throwable ignored) {
				existingTop = baseSurfaceY;
			  }
			  if (existingTop < 0) existingTop = 0;
			  if (existingTop > 319) existingTop = 319;

			  // t is 0 at the padding edge and 1 at the outer edge. Base surface 99, existing top
			  // 110 and t 0.5 give 99 + 5.5, which Math.round makes 105.
			  double t = blendDistance / effectiveWidth;

			  int targetSurfaceY = (int) Math.round(baseSurfaceY + (existingTop - baseSurfaceY) * t);
			  if (targetSurfaceY < 0) targetSurfaceY = 0;
			  if (targetSurfaceY > 319) targetSurfaceY = 319;

			  // Smoothly transition terrain height toward the intended surface height.
			  if (existingTop > targetSurfaceY) {
				for (int y = targetSurfaceY + 1; y <= existingTop; y++) {
				  setBlockPreloadSafe(chunk, worldX, y, worldZ, 0, BlockType.EMPTY, 0, 0, settings);
				}
			  } else if (existingTop < targetSurfaceY) {
				for (int y = existingTop + 1; y <= targetSurfaceY; y++) {
				  setBlockPreloadSafe(chunk, worldX, y, worldZ, sandId, sandType, 0, 0, settings);
				}
			  }

			  // Also clears up to two blocks above the higher of the old and new surface, so
			  // nothing left on the old top stays floating.
			  int decoTop = Math.min(319, existingTop + SURFACE_DECORATION_CLEAR_MARGIN);
			  for (int y = Math.max(targetSurfaceY, existingTop) + 1; y <= decoTop; y++) {
				setBlockPreloadSafe(chunk, worldX, y, worldZ, 0, BlockType.EMPTY, 0, 0, settings);
			  }

			  // Paints the top three layers, from target - 2 to the target, as sand, so the
			  // blended surface shows one material.
			  int paintMinY = Math.max(0, targetSurfaceY - 2);
			  for (int y = paintMinY; y <= targetSurfaceY; y++) {
				setBlockPreloadSafe(chunk, worldX, y, worldZ, sandId, sandType, 0, 0, settings);
			  }
			}
		  }
		}

		// The core platform build intentionally ignores the blend shrink.
		if (d <= footprintLimit) {
		  if (canClear) {
			int existingTop;
			try {
			  existingTop = chunk.getHeight(worldX, worldZ);
			} catch (Throwable ignored) {
			  existingTop = baseY;
			}

			// Clears at least up to the prefab ceiling and two blocks above the current top, so a
			// dune taller than the prefab is removed too.
			int topY = Math.max(desiredTopY, existingTop + 2);
			if (topY > 319) topY = 319;
			if (topY >= clearStartY) {
			  for (int y = clearStartY; y <= topY; y++) {
				setBlockPreloadSafe(chunk, worldX, y, worldZ, 0, BlockType.EMPTY, 0, 0, settings);
			  }
			}
		  }

		  if (canFill) {
			int existingTop;
			try {
			  existingTop = chunk.getHeight(worldX, worldZ);
			} catch (Throwable ignored) {
			  existingTop = fillStartY - 1;
			}

			// Starts lower when the ground lies below the platform bottom, so the platform reaches
			// down to it. Example: fill start 90 and ground top 80 fill 81..99.
			int dynamicStartY = Math.min(fillStartY, existingTop + 1);
			if (dynamicStartY < 0) dynamicStartY = 0;
			if (dynamicStartY <= fillEndY) {
			  for (int y = dynamicStartY; y <= fillEndY; y++) {
				setBlockPreloadSafe(chunk, worldX, y, worldZ, sandId, sandType, 0, 0, settings);
			  }
			}
		  }

		  if (canReplace) {
			int top;
			try {
			  top = chunk.getHeight(worldX, worldZ);
			} catch (Throwable ignored) {
			  top = yMaxCap;
			}
			if (top < 0) top = 0;
			// The scan never looks above the prefab ceiling.
			if (top > yMaxCap) top = yMaxCap;

			// Looks at the 24 layers below the top (25 layers in all) and turns any sandstone
			// there into sand.
			int yMin = Math.max(0, top - scanDepthBelowSurface);
			for (int y = yMin; y <= top; y++) {
			  int id;
			  try {
				id = chunk.getBlock(worldX, y, worldZ);
			  } catch (Throwable ignored) {
				continue;
			  }
			  if (id == rockId) {
				setBlockPreloadSafe(chunk, worldX, y, worldZ, sandId, sandType, 0, 0, settings);
			  }
			}
		  }
		}
	  }
	}
  }

  /**
   * Deterministic for each seed and region. The mixed seed drives a SplittableRandom that first
   * rolls the spawn chance and then draws the start chunk in X, then in Z; reordering these draws
   * moves every placement. A ready origin is returned only when its footprint plus blend band
   * reaches the given chunk and the shore test passes.
   */
  @Nullable
  private static RegionOrigin computeRegionOrigin(@Nonnull ChunkAccess chunk, int worldSeed, int regionX, int regionZ, @Nonnull PrefabChunkIndex index) {
	long s = ((long) worldSeed << 32)
		^ ((long) regionX * 341873128712L)
		^ ((long) regionZ * 132897987541L)
		^ MOS_EISLEY_REGION_SALT;
	s = WorldgenMathSupport.mix64(s);

	SplittableRandom rng = new SplittableRandom(s);
	// A roll above the chance means no spawn, so chance 0.25 spawns in about a quarter of regions.
	if (rng.nextDouble() > getMosEisleyRegionSpawnChance()) {
	  return null;
	}

	// --- Spacing control ---
	// Deterministically decide if THIS region is the local winner in its neighborhood.
	long myPriority = WorldgenMathSupport.mix64(s ^ MOS_EISLEY_SPACING_SALT);
	if (!isBestSpawningRegionInNeighborhood(worldSeed, regionX, regionZ, myPriority)) {
	  return null;
	}

	// Prefab width in chunk buckets: relative chunks -3..4 give 8.
	int prefabSizeChunksX = (index.maxRelChunkX - index.minRelChunkX) + 1;
	int prefabSizeChunksZ = (index.maxRelChunkZ - index.minRelChunkZ) + 1;
	if (prefabSizeChunksX <= 0 || prefabSizeChunksZ <= 0) return null;

	// Pick a random location for the prefab footprint *within* this region.
	// Even if the prefab is larger than the region, its spawn still depends on the region roll
	// (so MOS_EISLEY_REGION_SIZE_CHUNKS / MOS_EISLEY_REGION_SALT / spawn probability controls it).
	int baseCx = regionX * MOS_EISLEY_REGION_SIZE_CHUNKS;
	int baseCz = regionZ * MOS_EISLEY_REGION_SIZE_CHUNKS;

	// When the prefab fits, the start is drawn so its buckets stay inside the region. An 8-chunk
	// prefab in a 7-chunk region gives -1, which becomes 6, so any of the 7 chunks can be the
	// start and the prefab spills into the next region.
	int maxStartX = MOS_EISLEY_REGION_SIZE_CHUNKS - prefabSizeChunksX;
	int maxStartZ = MOS_EISLEY_REGION_SIZE_CHUNKS - prefabSizeChunksZ;
	if (maxStartX < 0) maxStartX = MOS_EISLEY_REGION_SIZE_CHUNKS - 1;
	if (maxStartZ < 0) maxStartZ = MOS_EISLEY_REGION_SIZE_CHUNKS - 1;

	int spanX = Math.max(1, (maxStartX + 1));
	int spanZ = Math.max(1, (maxStartZ + 1));

	int startChunkX = baseCx + rng.nextInt(spanX);
	int startChunkZ = baseCz + rng.nextInt(spanZ);

	// Shifts from the first occupied bucket back to the anchor's chunk: start 20 with minRelChunkX
	// -3 gives origin chunk 23.
	int originChunkX = startChunkX - index.minRelChunkX;
	int originChunkZ = startChunkZ - index.minRelChunkZ;

	// If this origin is already registered, reuse it so every chunk works with the same instance.
	long oKey = originKey(worldSeed, originChunkX, originChunkZ);
	// An origin registered earlier is returned as is, so every chunk uses the same base Y and
	// footprint.
	RegionOrigin existing = MOS_EISLEY_ACTIVE_ORIGINS.get(oKey);
	if (existing != null) {
	  return existing;
	}

	// The anchor block lands on the origin chunk's corner, because loaded coordinates are stored
	// relative to the anchor.
	int originWorldX = originChunkX * 32;
	int originWorldZ = originChunkZ * 32;

	int minWorldX = originWorldX + index.minRelX;
	int maxWorldX = originWorldX + index.maxRelX;
	int minWorldZ = originWorldZ + index.minRelZ;
	int maxWorldZ = originWorldZ + index.maxRelZ;

	// Only return the origin if it can visually influence the current chunk (footprint + blend band).
	// This prevents a "early" chunk from applying/registering an origin that cannot reach it.
	int chunkMinX = chunk.getX() << 5;
	int chunkMinZ = chunk.getZ() << 5;
	int chunkMaxX = chunkMinX + 31;
	int chunkMaxZ = chunkMinZ + 31;

	int blendMinWorldX = minWorldX - MOS_EISLEY_OUTER_BLEND_WIDTH;
	int blendMaxWorldX = maxWorldX + MOS_EISLEY_OUTER_BLEND_WIDTH;
	int blendMinWorldZ = minWorldZ - MOS_EISLEY_OUTER_BLEND_WIDTH;
	int blendMaxWorldZ = maxWorldZ + MOS_EISLEY_OUTER_BLEND_WIDTH;
	if (chunkMaxX < blendMinWorldX || chunkMinX > blendMaxWorldX
		|| chunkMaxZ < blendMinWorldZ || chunkMinZ > blendMaxWorldZ) {
	  return null;
	}

	// Only spawn on "Tatooine Shores" (sand-heavy), evaluated on the first chunk the origin reaches and kept for the others.
	if (!MOS_EISLEY_SHORE_BY_ORIGIN.computeIfAbsent(oKey, k -> isMostlyTatooineShore(chunk))) return null;

	int baseY = getOrComputeMosEisleyBaseY(chunk, worldSeed, originChunkX, originChunkZ);
	// The offset of -3 lowers the prefab; the result is clamped back into 1..319.
	baseY = baseY + MOS_EISLEY_Y_OFFSET; // Place slightly lower to have it sink into the dunes
	if (baseY < 1) baseY = 1;
	if (baseY > 319) baseY = 319;
	// Top of the cleared volume: prefab height plus a margin.
	int prefabTopY = Math.min(319, baseY + index.maxRelY + MOS_EISLEY_CLEAR_TOP_MARGIN);

	// Truncating the mixed seed gives each instance its own noise and entity id.
	int worldgenId = (int) s;
	return new RegionOrigin(
		originChunkX,
		originChunkZ,
		originWorldX,
		originWorldZ,
		baseY,
		prefabTopY,
		minWorldX,
		maxWorldX,
		minWorldZ,
		maxWorldZ,
		worldgenId,
		index.terrainFootprint,
		getTerrainFootprintPadding(MOS_EISLEY_OUTER_BLEND_WIDTH)
	);
  }

  /**
   * Checks every other region within 3 on both axes, 48 in all. A neighbour counts only if its own
   * roll passes. Any such neighbour with higher priority makes this region lose, as does an equal
   * priority at smaller X, or at equal X and smaller Z. Since every region runs the same test, no
   * two winners sit within 3 regions of each other on both axes.
   */
  private static boolean isBestSpawningRegionInNeighborhood(int worldSeed, int regionX, int regionZ, long myPriority) {
	final int r = MOS_EISLEY_MIN_REGION_SEPARATION;
	double spawnChance = getMosEisleyRegionSpawnChance();
	for (int dx = -r; dx <= r; dx++) {
	  for (int dz = -r; dz <= r; dz++) {
		if (dx == 0 && dz == 0) continue;
		int nx = regionX + dx;
		int nz = regionZ + dz;

		long s = ((long) worldSeed << 32)
			^ ((long) nx * 341873128712L)
			^ ((long) nz * 132897987541L)
			^ MOS_EISLEY_REGION_SALT;
		s = WorldgenMathSupport.mix64(s);

		// Raw roll: does that neighbor want to spawn?
		double rnd = (WorldgenMathSupport.mix64(s + SPLITTABLE_GOLDEN_GAMMA) >>> 11) * (1.0 / (1L << 53));
		if (rnd > spawnChance) continue;

		long priority = WorldgenMathSupport.mix64(s ^ MOS_EISLEY_SPACING_SALT);
		if (priority > myPriority) return false;
		if (priority == myPriority) {
		  // Deterministic tie-breaker so we still block *somebody*.
		  if (nx < regionX) return false;
		  if (nx == regionX && nz < regionZ) return false;
		}
	  }
	}
	return true;
  }

  /**
   * Value noise on a 128-block lattice: four hashed corner values are blended bilinearly with
   * smoothstep weights, and the result stays in [0, 1). At worldX 64 inside cell 0, tx is 0.5 and
   * smoothstep keeps it 0.5.
   */
  private static double edgeNoise01(int worldX, int worldZ, int worldgenId) {
	final int cell = MOS_EISLEY_EDGE_NOISE_CELL;
	int gx0 = Math.floorDiv(worldX, cell);
	int gz0 = Math.floorDiv(worldZ, cell);
	int gx1 = gx0 + 1;
	int gz1 = gz0 + 1;

	double tx = (worldX - (gx0 * (double) cell)) / (double) cell;
	double tz = (worldZ - (gz0 * (double) cell)) / (double) cell;
	tx = smoothstep01(tx);
	tz = smoothstep01(tz);

	double v00 = lattice01(gx0, gz0, worldgenId);
	double v10 = lattice01(gx1, gz0, worldgenId);
	double v01 = lattice01(gx0, gz1, worldgenId);
	double v11 = lattice01(gx1, gz1, worldgenId);

	double a = lerp(v00, v10, tx);
	double b = lerp(v01, v11, tx);
	return lerp(a, b, tz);
  }

  /**
   * Hashes the lattice cell with the salt and instance id, then scales the top 53 bits into [0,
   * 1). The Z coordinate is masked so a negative gz does not disturb the high bits holding gx.
   */
  private static double lattice01(int gx, int gz, int worldgenId) {
	long h = WorldgenMathSupport.mix64(((long) gx << 32) ^ ((long) gz & 0xFFFFFFFFL) ^ MOS_EISLEY_EDGE_JITTER_SALT ^ (long) worldgenId);
	return (h >>> 11) * (1.0 / (1L << 53));
  }

  private static double lerp(double a, double b, double t) {
	return a + (b - a) * t;
  }

  /**
   * Computes 3t² - 2t³ with t clamped to 0..1; t = 0.25 gives 0.15625, which eases the blend at
   * cell borders.
   */
  private static double smoothstep01(double t) {
	if (t <= 0.0) return 0.0;
	if (t >= 1.0) return 1.0;
	return t * t * (3.0 - 2.0 * t);
  }

  /**
   * Blend width / 6, clamped to 2..6: width 24 gives 4, while widths 14, 12 and 10 all give 2.
   */
  private static int getTerrainFootprintPadding(int outerBlendWidth) {
	return Math.max(2, Math.min(6, outerBlendWidth / 6));
  }

  /**
   * Uses the column footprint's distance field when one exists, otherwise the Euclidean distance
   * to the block box.
   */
  private static double distanceToTerrainFootprint(@Nonnull RegionOrigin origin, int worldX, int worldZ) {
	PrefabFootprint footprint = origin.terrainFootprint;
	if (footprint != null && !footprint.isEmpty()) {
	  int relX = worldX - origin.originWorldX;
	  int relZ = worldZ - origin.originWorldZ;
	  return footprint.distanceTo(relX, relZ);
	}
	return distanceToRect(worldX, worldZ, origin.minWorldX, origin.maxWorldX, origin.minWorldZ, origin.maxWorldZ);
  }

  /**
   * Returns 0 inside the rectangle, else the Euclidean distance to its nearest edge or corner: 3
   * blocks left and 4 blocks below gives 5.
   */
  private static double distanceToRect(
	  int worldX,
	  int worldZ,
	  int minWorldX,
	  int maxWorldX,
	  int minWorldZ,
	  int maxWorldZ
  ) {
	int dx = 0;
	if (worldX < minWorldX) dx = minWorldX - worldX;
	else if (worldX > maxWorldX) dx = worldX - maxWorldX;

	int dz = 0;
	if (worldZ < minWorldZ) dz = minWorldZ - worldZ;
	else if (worldZ > maxWorldZ) dz = worldZ - maxWorldZ;

	if (dx == 0 && dz == 0) return 0.0;
	return Math.sqrt((double) dx * (double) dx + (double) dz * (double) dz);
  }

  /**
   * relX in the high 32 bits and relZ masked into the low 32, so a negative relZ does not
   * sign-fill the high half. buildTerrainFootprint decodes it with key >> 32 and (int) key.
   */
  private static long terrainColumnKey(int relX, int relZ) {
	return ((long) relX << 32) ^ ((long) relZ & 0xFFFFFFFFL);
  }

  /**
   * Chunk claims shared by all prefab placements, preventing overlapping placements.
   */
  private static final ConcurrentHashMap<Long, RegionOrigin> GLOBAL_PLACEMENT_CLAIMS = new ConcurrentHashMap<>();

  /**
   * Claims every chunk touched by the origin's block box, not its blend band. It checks all of
   * them first and then puts, so a single taken chunk rejects the whole placement. Keys hold no
   * seed and no prefab type, so the town and all scatter prefabs share one claim space.
   */
  private static synchronized boolean tryClaimPlacement(@Nonnull RegionOrigin origin) {
	int minCx = Math.floorDiv(origin.minWorldX, 32);
	int maxCx = Math.floorDiv(origin.maxWorldX, 32);
	int minCz = Math.floorDiv(origin.minWorldZ, 32);
	int maxCz = Math.floorDiv(origin.maxWorldZ, 32);

	// Check collisions
	for (int cx = minCx; cx <= maxCx; cx++) {
	  for (int cz = minCz; cz <= maxCz; cz++) {
		if (GLOBAL_PLACEMENT_CLAIMS.containsKey(WorldgenMathSupport.chunkKey(cx, cz))) {
		  return false;
		}
	  }
	}

	// Claim cells
	for (int cx = minCx; cx <= maxCx; cx++) {
	  for (int cz = minCz; cz <= maxCz; cz++) {
		GLOBAL_PLACEMENT_CLAIMS.put(WorldgenMathSupport.chunkKey(cx, cz), origin);
	  }
	}
	return true;
  }

  /**
   * The two-argument remove only frees chunks still claimed by this origin.
   */
  private static void releasePlacement(@Nonnull RegionOrigin origin) {
	int minCx = Math.floorDiv(origin.minWorldX, 32);
	int maxCx = Math.floorDiv(origin.maxWorldX, 32);
	int minCz = Math.floorDiv(origin.minWorldZ, 32);
	int maxCz = Math.floorDiv(origin.maxWorldZ, 32);

	for (int cx = minCx; cx <= maxCx; cx++) {
	  for (int cz = minCz; cz <= maxCz; cz++) {
		GLOBAL_PLACEMENT_CLAIMS.remove(WorldgenMathSupport.chunkKey(cx, cz), origin);
	  }
	}
  }

  /**
   * Set of XZ columns, relative to the origin, that carry the prefab's ground. add collects
   * columns; compile packs them into a boolean grid and builds a squared distance field around it.
   * Before compile, contains returns false and distanceTo returns infinity.
   */
  private static final class PrefabFootprint {
	int minRelX = Integer.MAX_VALUE;
	int maxRelX = Integer.MIN_VALUE;
	int minRelZ = Integer.MAX_VALUE;
	int maxRelZ = Integer.MIN_VALUE;
	/**
	 * Interleaved x, z pairs collected by add; released by compile.
	 */
	private int[] tmpCoords;
	private int tmpSize;
	int gridWidth;
	int gridHeight;
	boolean[] grid;
	int edtMinX;
	int edtMinZ;
	int edtWidth;
	int edtHeight;
	/**
	 * Squared distance from each window cell to the nearest footprint column, capped at
	 * EDT_FIELD_INF; row-major with width edtWidth.
	 */
	int[] distanceSqField;

	/**
	 * Sentinel for cells with no footprint column yet; distanceTo treats values at or above it as
	 * infinite.
	 */
	private static final int EDT_FIELD_INF = 1_000_000;

	/**
	 * Appends one column and widens the bounds; the buffer starts at 256 ints and at least doubles
	 * when full. Duplicate columns just set the same grid cell twice.
	 */
	void add(int relX, int relZ) {
	  if (tmpCoords == null) {
		tmpCoords = new int[256];
	  }
	  if (tmpSize + 2 > tmpCoords.length) {
		int[] n = new int[Math.max(tmpCoords.length * 2, tmpSize + 2)];
		System.arraycopy(tmpCoords, 0, n, 0, tmpSize);
		tmpCoords = n;
	  }
	  tmpCoords[tmpSize++] = relX;
	  tmpCoords[tmpSize++] = relZ;
	  if (relX < minRelX) minRelX = relX;
	  if (relX > maxRelX) maxRelX = relX;
	  if (relZ < minRelZ) minRelZ = relZ;
	  if (relZ > maxRelZ) maxRelZ = relZ;
	}

	/**
	 * Builds a grid over the bounding box: bounds X -10..20 and Z 0..9 give 31 by 10 cells. An
	 * empty footprint gets a zero-length grid and no distance field.
	 */
	void compile(int edtMargin) {
	  if (tmpSize == 0) {
		grid = new boolean[0];
		gridWidth = 0;
		gridHeight = 0;
		tmpCoords = null;
		return;
	  }

	  gridWidth = (maxRelX - minRelX) + 1;
	  gridHeight = (maxRelZ - minRelZ) + 1;
	  grid = new boolean[gridWidth * gridHeight];
	  for (int i = 0; i < tmpSize; i += 2) {
		int gx = tmpCoords[i] - minRelX;
		int gz = tmpCoords[i + 1] - minRelZ;
		// Row-major index: gz rows of gridWidth cells each.
		grid[gz * gridWidth + gx] = true;
	  }

	  tmpCoords = null;
	  buildDistanceField(edtMargin);
	}

	boolean contains(int relX, int relZ) {
	  int gx = relX - minRelX;
	  int gz = relZ - minRelZ;
	  if (gx < 0 || gx >= gridWidth || gz < 0 || gz >= gridHeight) {
		return false;
	  }
	  return grid[gz * gridWidth + gx];
	}

	/**
	 * After compile this asks the grid, before it the pending coordinate count.
	 */
	boolean isEmpty() {
	  if (grid != null) {
		return grid.length == 0;
	  }
	  return tmpSize == 0;
	}

	/**
	 * Euclidean distance to the nearest footprint column, 0 on a column; infinite outside the
	 * window, which reaches margin cells beyond the grid.
	 */
	double distanceTo(int relX, int relZ) {
	  if (distanceSqField == null) {
		return Double.POSITIVE_INFINITY;
	  }
	  int gx = relX - edtMinX;
	  int gz = relZ - edtMinZ;
	  if (gx < 0 || gx >= edtWidth || gz < 0 || gz >= edtHeight) {
		return Double.POSITIVE_INFINITY;
	  }
	  int dsq = distanceSqField[gz * edtWidth + gx];
	  if (dsq == 0) {
		return 0.0;
	  }
	  if (dsq >= EDT_FIELD_INF) {
		return Double.POSITIVE_INFINITY;
	  }
	  return Math.sqrt(dsq);
	}

	/**
	 * Builds an exact squared Euclidean distance transform in two separable passes. Each row is
	 * transformed into tmp, then each column of tmp into the final field. The window adds margin
	 * cells on every side: a 100 by 80 grid with margin 32 becomes 164 by 144.
	 */
	private void buildDistanceField(int margin) {
	  edtMinX = minRelX - margin;
	  edtMinZ = minRelZ - margin;
	  edtWidth = gridWidth + margin * 2;
	  edtHeight = gridHeight + margin * 2;

	  int total = edtWidth * edtHeight;
	  int[] f = new int[total];
	  Arrays.fill(f, EDT_FIELD_INF);
	  for (int gz = 0; gz < gridHeight; gz++) {
		for (int gx = 0; gx < gridWidth; gx++) {
		  if (grid[gz * gridWidth + gx]) {
			f[(gz + margin) * edtWidth + (gx + margin)] = 0;
		  }
		}
	  }

	  // Scratch arrays sized for the longer axis and reused by every row and column; z needs one
	  // extra slot for the closing boundary.
	  int maxDim = Math.max(edtWidth, edtHeight);
	  int[] v = new int[maxDim];
	  double[] z = new double[maxDim + 1];
	  int[] d = new int[maxDim];
	  int[] tmp = new int[total];

	  for (int row = 0; row < edtHeight; row++) {
		int off = row * edtWidth;
		edt1d(f, off, 1, edtWidth, tmp, off, v, z, d);
	  }

	  distanceSqField = new int[total];
	  for (int col = 0; col < edtWidth; col++) {
		edt1d(tmp, col, edtWidth, edtHeight, distanceSqField, col, v, z, d);
	  }
	}

	/**
	 * One-dimensional transform of n values read with a stride, so the same routine serves rows
	 * (stride 1) and columns (stride width). The first loop builds the lower envelope of parabolas
	 * rooted at each sample, where v holds the roots and z the boundaries between them. The second
	 * loop reads, for each q, the parabola that covers it.
	 */
	private static void edt1d(int[] src, int srcOff, int stride, int n, int[] dst, int dstOff, int[] v, double[] z, int[] d) {
	  for (int i = 0; i < n; i++) {
		d[i] = src[srcOff + i * stride];
	  }

	  v[0] = 0;
	  z[0] = Double.NEGATIVE_INFINITY;
	  z[1] = Double.POSITIVE_INFINITY;
	  int k = 0;
	  for (int q = 1; q < n; q++) {
		double s;
		while (true) {
		  int p = v[k];
		  // X position where the parabola from q overtakes the one from p; if that is not right of
		  // the previous boundary, p is hidden and is popped.
		  s = (((double) d[q]) - d[p] + (double) q * q - (double) p * p) / (2 * (q - p));
		  if (s > z[k]) {
			break;
		  }
		  k--;
		}

		k++;
		v[k] = q;
		z[k] = s;
		z[k + 1] = Double.POSITIVE_INFINITY;
	  }

	  k = 0;
	  for (int q = 0; q < n; q++) {
		// Advances to the envelope segment covering q; boundaries rise with k, so this loop is
		// linear overall.
		while (z[k + 1] < q) {
		  k++;
		}
		int p = v[k];
		int dist = (q - p) * (q - p) + d[p];
		// Capped so values never exceed the sentinel, which distanceTo then reads as infinite.
		dst[dstOff + q * stride] = Math.min(dist, EDT_FIELD_INF);
	  }
	}
  }

  /**
   * Parsed prefab: anchor, block buckets keyed by relative chunk, bounds in chunks, in Y and in
   * block XZ, plus the column footprint. Only loadPrefabChunkIndex fills it; afterwards it is only
   * read, published through volatile fields.
   */
  private static final class PrefabChunkIndex {
	int anchorX;
	int anchorY;
	int anchorZ;

	/**
	 * Plain HashMap, only read once the loader has returned.
	 */
	final HashMap<Long, ChunkBlocks> blocksByChunk = new HashMap<>();

	/**
	 * Bounds of the bucket keys, computed with floorDiv of the anchor-relative coordinates.
	 */
	int minRelChunkX = Integer.MAX_VALUE;
	int maxRelChunkX = Integer.MIN_VALUE;
	int minRelChunkZ = Integer.MAX_VALUE;
	int maxRelChunkZ = Integer.MIN_VALUE;

	// Used to align the prefab's vertical "floor" to terrain.
	int minRelY = Integer.MAX_VALUE;
	/**
	 * Sets the cleared ceiling through prefabTopY; minRelY only seeds the dominant ground level in
	 * buildTerrainFootprint.
	 */
	int maxRelY = Integer.MIN_VALUE;

	// Used to align and clear terrain footprint around the prefab.
	// Relative coordinates are global within the whole prefab (across all chunks).
	int minRelX = Integer.MAX_VALUE;
	int maxRelX = Integer.MIN_VALUE;
	int minRelZ = Integer.MAX_VALUE;
	int maxRelZ = Integer.MIN_VALUE;

	@Nullable PrefabFootprint terrainFootprint;
  }

  /**
   * Minimal block bucket for one chunk: tightly packed 6-int entries.
   */
  private static final class ChunkBlocks {
	/**
	 * 4096 ints hold 682 whole entries before the first growth; the array at least doubles when
	 * full.
	 */
	int[] data = new int[4096]; // grows
	int size = 0;
	// Optional BlockSpawnerId per entry so the BlockSpawner component can be installed.
	@Nullable HashMap<Integer, String> spawnerIds;

	void add(int relX, int relY, int relZ, int blockId, int rotIdx, int filler) {
	  add(relX, relY, relZ, blockId, rotIdx, filler, null);
	}

	/**
	 * The entry index is taken before size advances, so it is the position pasteChunkSlice later
	 * computes as i / 6.
	 */
	void add(int relX, int relY, int relZ, int blockId, int rotIdx, int filler, @Nullable String blockSpawnerId) {
	  if ((size + 6) > data.length) {
		int[] n = new int[Math.max(data.length * 2, size + 6)];
		System.arraycopy(data, 0, n, 0, size);
		data = n;
	  }
	  int entryIdx = (size / 6);
	  data[size] = relX;
	  data[size + 1] = relY;
	  data[size + 2] = relZ;
	  data[size + 3] = blockId;
	  data[size + 4] = rotIdx;
	  data[size + 5] = filler;
	  size += 6;
	  if (blockSpawnerId != null) {
		if (spawnerIds == null) spawnerIds = new HashMap<>();
		spawnerIds.put(entryIdx, blockSpawnerId);
	  }
	}

	/**
	 * Null when the bucket has no spawner ids at all or none for this entry.
	 */
	@Nullable
	String getSpawnerId(int entryIdx) {
	  return spawnerIds != null ? spawnerIds.get(entryIdx) : null;
	}
  }

  /**
   * Arguments follow the ScatterPrefab constructor: region size 4 chunks, two salts, separation 2,
   * chance 0.60, shore required, base Y limit 319, blend width 12, platform depth 5, Y offset -3,
   * fallback base Y 107, safety 4 and top margin 8.
   */
  private static final ScatterPrefab HOMESTEAD_PREFAB = new ScatterPrefab(
	  "Server/Prefabs/Tatooine/Tatooine_Homestead1.prefab.json",
	  4,
	  5210468254037067084L,
	  5210468254036808515L,
	  2,
	  0.60,
	  true,
	  319,
	  12,
	  5,
	  -3,
	  107,
	  4,
	  8
  );

  /**
   * Larger and rarer than the homestead: region size 5, chance 0.20, blend width 14 and platform
   * depth 6.
   */
  private static final ScatterPrefab HANGAR_PREFAB = new ScatterPrefab(
	  "Server/Prefabs/Tatooine/Tatooine_Hangar.prefab.json",
	  5,
	  5206528712162565978L,
	  5206528712162627651L,
	  2,
	  0.20,
	  true,
	  319,
	  14,
	  6,
	  -3,
	  107,
	  4,
	  8
  );

  /**
   * Separation 1 and no shore requirement; an instance is only placed when its adjusted base Y is
   * 144 or less. Blend width 10 gives padding 2, and the top margin is 6.
   */
  private static final ScatterPrefab RESCUE_POD_PREFAB = new ScatterPrefab(
	  "Server/Prefabs/Tatooine/Misc/Tatooine_RescuePod.prefab.json",
	  4,
	  5932159146383400769L,
	  5932159146383397712L,
	  1,
	  0.60,
	  false,
	  144,
	  10,
	  4,
	  -3,
	  107,
	  4,
	  6
  );

  /**
   * Single-prefab entries; the world check happens inside tryPasteScatterPrefab.
   */
  public static void tryPasteHomestead(@Nonnull ChunkAccess chunk, int seed) {
	tryPasteScatterPrefab(chunk, seed, HOMESTEAD_PREFAB);
  }

  public static void tryPasteHangar(@Nonnull ChunkAccess chunk, int seed) {
	tryPasteScatterPrefab(chunk, seed, HANGAR_PREFAB);
  }

  public static void tryPasteRescuePod(@Nonnull ChunkAccess chunk, int seed) {
	tryPasteScatterPrefab(chunk, seed, RESCUE_POD_PREFAB);
  }

  /**
   * Same two-path flow as tryPasteMosEisley, but it reads the prefab's own parameters, index and
   * origin maps and uses computeScatterRegionOrigin for the region search. Overlap with the town
   * and other prefabs is only blocked by the shared chunk claims.
   */
  private static void tryPasteScatterPrefab(@Nonnull ChunkAccess chunk, int worldSeed, @Nonnull ScatterPrefab prefab) {
	if (chunk.getWorld() == null) return;
	if (!TatooineWorlds.TATOOINE_WORLD_NAME.equals(chunk.getWorld().getName())) return;

	PrefabChunkIndex index = getOrLoadScatterIndex(prefab);
	if (index == null) return;

	int cx = chunk.getX();
	int cz = chunk.getZ();

	// Each prefab keeps its own chunk-to-origin index, so chunks already covered by the town or
	// another prefab do not hit this fast path.
	RegionOrigin fastActive = prefab.activeOriginsByChunk.get(WorldgenMathSupport.chunkKey(cx, cz));
	if (fastActive != null) {
	  int relCx = cx - fastActive.originChunkX;
	  int relCz = cz - fastActive.originChunkZ;

	  int chunkMinX = cx << 5;
	  int chunkMinZ = cz << 5;
	  int chunkMaxX = chunkMinX + 31;
	  int chunkMaxZ = chunkMinZ + 31;

	  int blendMinWorldX = fastActive.minWorldX - prefab.outerBlendWidth;
	  int blendMaxWorldX = fastActive.maxWorldX + prefab.outerBlendWidth;
	  int blendMinWorldZ = fastActive.minWorldZ - prefab.outerBlendWidth;
	  int blendMaxWorldZ = fastActive.maxWorldZ + prefab.outerBlendWidth;

	  if (chunkMaxX < blendMinWorldX || chunkMinX > blendMaxWorldX
		  || chunkMaxZ < blendMinWorldZ || chunkMinZ > blendMaxWorldZ) {
		return;
	  }

	  boolean intersectsFootprint = chunkMaxX >= fastActive.minWorldX
		  && chunkMinX <= fastActive.maxWorldX
		  && chunkMaxZ >= fastActive.minWorldZ
		  && chunkMinZ <= fastActive.maxWorldZ;

	  ChunkBlocks blocks = index.blocksByChunk.get(WorldgenMathSupport.chunkKey(relCx, relCz));

	  processTerrainForPrefab(
		  chunk,
		  fastActive,
		  prefab.outerBlendWidth,
		  prefab.platformDepth,
		  intersectsFootprint
	  );

	  if (!intersectsFootprint) return;

	  if (blocks != null && blocks.size != 0) {
		pasteChunkSlice(chunk, blocks, fastActive.originWorldX, fastActive.baseY, fastActive.originWorldZ);
	  }

	  trySpawnScatterEntitiesForChunk(chunk, fastActive, relCx, relCz, worldSeed, prefab);
	  return;
	}

	int maxAbsDx = Math.max(Math.abs(index.minRelChunkX), Math.abs(index.maxRelChunkX));
	int maxAbsDz = Math.max(Math.abs(index.minRelChunkZ), Math.abs(index.maxRelChunkZ));

	// Same radius rule as the town, with this prefab's region size: maxAbs 2 and size 4 give (2 +
	// 3) / 4 + 1 = 2.
	int regionRadiusX = (maxAbsDx + prefab.regionSizeChunks - 1) / prefab.regionSizeChunks + 1;
	int regionRadiusZ = (maxAbsDz + prefab.regionSizeChunks - 1) / prefab.regionSizeChunks + 1;

	int rx0 = Math.floorDiv(cx, prefab.regionSizeChunks);
	int rz0 = Math.floorDiv(cz, prefab.regionSizeChunks);

	for (int drx = -regionRadiusX; drx <= regionRadiusX; drx++) {
	  for (int drz = -regionRadiusZ; drz <= regionRadiusZ; drz++) {
		RegionOrigin origin = computeScatterRegionOrigin(chunk, worldSeed, rx0 + drx, rz0 + drz, index, prefab);
		if (origin == null) continue;

		int relCx = cx - origin.originChunkX;
		int relCz = cz - origin.originChunkZ;

		int chunkMinX = cx << 5;
		int chunkMinZ = cz << 5;
		int chunkMaxX = chunkMinX + 31;
		int chunkMaxZ = chunkMinZ + 31;

		int blendMinWorldX = origin.minWorldX - prefab.outerBlendWidth;
		int blendMaxWorldX = origin.maxWorldX + prefab.outerBlendWidth;
		int blendMinWorldZ = origin.minWorldZ - prefab.outerBlendWidth;
		int blendMaxWorldZ = origin.maxWorldZ + prefab.outerBlendWidth;

		if (chunkMaxX < blendMinWorldX || chunkMinX > blendMaxWorldX
			|| chunkMaxZ < blendMinWorldZ || chunkMinZ > blendMaxWorldZ) {
		  continue;
		}

		boolean intersectsFootprint = chunkMaxX >= origin.minWorldX
			&& chunkMinX <= origin.maxWorldX
			&& chunkMaxZ >= origin.minWorldZ
			&& chunkMinZ <= origin.maxWorldZ;

		// Registers and claims the origin on first sight; false when any block-box chunk is
		// already claimed, by any prefab.
		if (!rememberScatterActiveOrigin(worldSeed, origin, prefab)) continue;

		ChunkBlocks blocks = index.blocksByChunk.get(WorldgenMathSupport.chunkKey(relCx, relCz));

		processTerrainForPrefab(
			chunk,
			origin,
			prefab.outerBlendWidth,
			prefab.platformDepth,
			intersectsFootprint
		);

		// As with the town, the first origin whose blend band reaches the chunk ends the scan.
		if (!intersectsFootprint) return;

		if (blocks != null && blocks.size != 0) {
		  pasteChunkSlice(chunk, blocks, origin.originWorldX, origin.baseY, origin.originWorldZ);
		}

		trySpawnScatterEntitiesForChunk(chunk, origin, relCx, relCz, worldSeed, prefab);
		return;
	  }
	}
  }

  /**
   * Double-checked lazy load: a volatile read without the lock, then a recheck under the prefab's
   * lock. loadAttempted makes one failed load final for this prefab.
   */
  @Nullable
  private static PrefabChunkIndex getOrLoadScatterIndex(@Nonnull ScatterPrefab prefab) {
	PrefabChunkIndex cached = prefab.index;
	if (cached != null) return cached;
	synchronized (prefab.lock) {
	  if (prefab.index != null) return prefab.index;
	  if (prefab.loadAttempted) return null;
	  prefab.loadAttempted = true;
	  prefab.index = loadPrefabChunkIndex(prefab.resourcePath);
	  return prefab.index;
	}
  }

  /**
   * Same lazy pattern for the entity index, with its own attempt flag so a failed entity load does
   * not block the block index.
   */
  @Nullable
  private static PrefabEntitySupport.PrefabEntityChunkIndex getOrLoadScatterEntities(@Nonnull ScatterPrefab prefab) {
	PrefabEntitySupport.PrefabEntityChunkIndex cached = prefab.entities;
	if (cached != null) return cached;
	synchronized (prefab.lock) {
	  if (prefab.entities != null) return prefab.entities;
	  if (prefab.entityLoadAttempted) return null;
	  prefab.entityLoadAttempted = true;
	  prefab.entities = PrefabEntitySupport.loadEntityChunkIndex(TatooinePrefabPaster.class, prefab.resourcePath);
	  return prefab.entities;
	}
  }

  /**
   * Same as trySpawnMosEisleyEntitiesForChunk, but reads this prefab's entity index.
   */
  private static void trySpawnScatterEntitiesForChunk(
	  @Nonnull ChunkAccess chunk,
	  @Nonnull RegionOrigin origin,
	  int relChunkX,
	  int relChunkZ,
	  int worldSeed,
	  @Nonnull ScatterPrefab prefab
  ) {
	PrefabEntitySupport.PrefabEntityChunkIndex entities = getOrLoadScatterEntities(prefab);
	if (entities == null) return;

	int worldgenId = origin.worldgenId != 0
		? origin.worldgenId
		: (int) WorldgenMathSupport.mix64(((long) worldSeed << 32) ^ (long) origin.originChunkX ^ ((long) origin.originChunkZ * 31L));

	PrefabEntitySupport.spawnEntitiesForRelativeChunk(
		chunk,
		entities,
		relChunkX,
		relChunkZ,
		origin.originWorldX,
		origin.baseY,
		origin.originWorldZ,
		PrefabRotation.ROTATION_0,
		worldgenId
	);
  }

  /**
   * Same deterministic steps as computeRegionOrigin, with this prefab's salt, chance, sizes and
   * maps. A separation of 0 skips the neighbourhood test, and the shore test only runs when the
   * prefab requires it. An origin whose adjusted base Y exceeds the prefab's limit is dropped.
   */
  @Nullable
  private static RegionOrigin computeScatterRegionOrigin(
	  @Nonnull ChunkAccess chunk,
	  int worldSeed,
	  int regionX,
	  int regionZ,
	  @Nonnull PrefabChunkIndex index,
	  @Nonnull ScatterPrefab prefab
  ) {
	long s = ((long) worldSeed << 32)
		^ ((long) regionX * 341873128712L)
		^ ((long) regionZ * 132897987541L)
		^ prefab.regionSalt;
	s = WorldgenMathSupport.mix64(s);

	SplittableRandom rng = new SplittableRandom(s);
	if (rng.nextDouble() > prefab.spawnChance) {
	  return null;
	}

	if (prefab.minRegionSeparation > 0) {
	  long myPriority = WorldgenMathSupport.mix64(s ^ prefab.spacingSalt);
	  if (!isScatterBestRegionInNeighborhood(worldSeed, regionX, regionZ, myPriority, prefab)) {
		return null;
	  }
	}

	int prefabSizeChunksX = (index.maxRelChunkX - index.minRelChunkX) + 1;
	int prefabSizeChunksZ = (index.maxRelChunkZ - index.minRelChunkZ) + 1;
	if (prefabSizeChunksX <= 0 || prefabSizeChunksZ <= 0) return null;

	int baseCx = regionX * prefab.regionSizeChunks;
	int baseCz = regionZ * prefab.regionSizeChunks;

	int maxStartX = prefab.regionSizeChunks - prefabSizeChunksX;
	int maxStartZ = prefab.regionSizeChunks - prefabSizeChunksZ;
	if (maxStartX < 0) maxStartX = prefab.regionSizeChunks - 1;
	if (maxStartZ < 0) maxStartZ = prefab.regionSizeChunks - 1;

	int spanX = Math.max(1, (maxStartX + 1));
	int spanZ = Math.max(1, (maxStartZ + 1));

	int startChunkX = baseCx + rng.nextInt(spanX);
	int startChunkZ = baseCz + rng.nextInt(spanZ);

	int originChunkX = startChunkX - index.minRelChunkX;
	int originChunkZ = startChunkZ - index.minRelChunkZ;

	long oKey = originKey(worldSeed, originChunkX, originChunkZ);
	RegionOrigin existing = prefab.activeOrigins.get(oKey);
	if (existing != null) {
	  return existing;
	}

	int originWorldX = originChunkX * 32;
	int originWorldZ = originChunkZ * 32;

	int minWorldX = originWorldX + index.minRelX;
	int maxWorldX = originWorldX + index.maxRelX;
	int minWorldZ = originWorldZ + index.minRelZ;
	int maxWorldZ = originWorldZ + index.maxRelZ;

	int chunkMinX = chunk.getX() << 5;
	int chunkMinZ = chunk.getZ() << 5;
	int chunkMaxX = chunkMinX + 31;
	int chunkMaxZ = chunkMinZ + 31;

	int blendMinWorldX = minWorldX - prefab.outerBlendWidth;
	int blendMaxWorldX = maxWorldX + prefab.outerBlendWidth;
	int blendMinWorldZ = minWorldZ - prefab.outerBlendWidth;
	int blendMaxWorldZ = maxWorldZ + prefab.outerBlendWidth;
	if (chunkMaxX < blendMinWorldX || chunkMinX > blendMaxWorldX
		|| chunkMaxZ < blendMinWorldZ || chunkMinZ > blendMaxWorldZ) {
	  return null;
	}

	if (prefab.requireMostlyShoreStart && !prefab.shoreByOrigin.computeIfAbsent(oKey, k -> isMostlyTatooineShore(chunk))) {
	  return null;
	}

	int baseY = getOrComputeScatterBaseY(chunk, worldSeed, originChunkX, originChunkZ, prefab);
	baseY = baseY + prefab.yOffset;
	if (baseY < 1) baseY = 1;
	if (baseY > 319) baseY = 319;
	// Checked after the offset and clamp: for the rescue pod, a median of 150 plus 4 minus 3 gives
	// 151, above 144, so there is no placement, though the base Y stays cached.
	if (baseY > prefab.maxSpawnBaseY) return null;
	int prefabTopY = Math.min(319, baseY + index.maxRelY + prefab.clearTopMargin);

	int worldgenId = (int) s;
	return new RegionOrigin(
		originChunkX,
		originChunkZ,
		originWorldX,
		originWorldZ,
		baseY,
		prefabTopY,
		minWorldX,
		maxWorldX,
		minWorldZ,
		maxWorldZ,
		worldgenId,
		index.terrainFootprint,
		getTerrainFootprintPadding(prefab.outerBlendWidth)
	);
  }

  /**
   * Same winner test as isBestSpawningRegionInNeighborhood, over a (2r + 1)² window with this
   * prefab's salts and chance; separation 2 checks 24 neighbours.
   */
  private static boolean isScatterBestRegionInNeighborhood(int worldSeed, int regionX, int regionZ, long myPriority, @Nonnull ScatterPrefab prefab) {
	final int r = prefab.minRegionSeparation;
	for (int dx = -r; dx <= r; dx++) {
	  for (int dz = -r; dz <= r; dz++) {
		if (dx == 0 && dz == 0) continue;
		int nx = regionX + dx;
		int nz = regionZ + dz;

		long s = ((long) worldSeed << 32)
			^ ((long) nx * 341873128712L)
			^ ((long) nz * 132897987541L)
			^ prefab.regionSalt;
		s = WorldgenMathSupport.mix64(s);

		double rnd = (WorldgenMathSupport.mix64(s + SPLITTABLE_GOLDEN_GAMMA) >>> 11) * (1.0 / (1L << 53));
		if (rnd > prefab.spawnChance) continue;

		long priority = WorldgenMathSupport.mix64(s ^ prefab.spacingSalt);
		if (priority > myPriority) return false;
		if (priority == myPriority) {
		  if (nx < regionX) return false;
		  if (nx == regionX && nz < regionZ) return false;
		}
	  }
	}
	return true;
  }

  /**
   * Same sampling and median rule as getOrComputeMosEisleyBaseY, with this prefab's fallback and
   * safety margin and its own cache.
   */
  private static int getOrComputeScatterBaseY(
	  @Nonnull ChunkAccess chunk,
	  int worldSeed,
	  int originChunkX,
	  int originChunkZ,
	  @Nonnull ScatterPrefab prefab
  ) {
	long key = ((long) worldSeed << 32) ^ WorldgenMathSupport.chunkKey(originChunkX, originChunkZ);
	Integer cached = prefab.baseYByOrigin.get(key);
	if (cached != null) return cached;

	int computed = prefab.fallbackBaseY;
	try {
	  int[] hs = new int[BASEY_SAMPLES.length];
	  int n = 0;
	  for (int[] p : BASEY_SAMPLES) {
		int lx = p[0];
		int lz = p[1];
		int worldX = (chunk.getX() << 5) + lx;
		int worldZ = (chunk.getZ() << 5) + lz;
		int h = chunk.getHeight(worldX, worldZ);
		if (h > 0 && h < 319) {
		  hs[n++] = h;
		}
	  }
	  if (n > 0) {
		for (int i = 0; i < n - 1; i++) {
		  for (int j = i + 1; j < n; j++) {
			if (hs[j] < hs[i]) {
			  int t = hs[i];
			  hs[i] = hs[j];
			  hs[j] = t;
			}
		  }
		}
		int median = hs[n / 2];
		computed = Math.max(1, Math.min(319, median + prefab.baseYSafety));
	  }
	} catch (Throwable ignored) {
	  computed = prefab.fallbackBaseY;
	}

	Integer existing = prefab.baseYByOrigin.putIfAbsent(key, computed);
	if (existing == null) {
	  int n = prefab.baseYInserts.incrementAndGet();
	  if ((n & 0xFF) == 0) {
		trimScatterBaseYCache(prefab);
	  }
	}
	return existing != null ? existing : computed;
  }

  /**
   * Uses the town's 4096 limit and removes at least 128 arbitrary keys.
   */
  private static void trimScatterBaseYCache(@Nonnull ScatterPrefab prefab) {
	int size = prefab.baseYByOrigin.size();
	if (size <= MOS_EISLEY_MAX_BASE_Y_CACHE) return;
	int toRemove = size - MOS_EISLEY_MAX_BASE_Y_CACHE;
	if (toRemove < 128) toRemove = 128;
	int removed = 0;
	for (Long k : prefab.baseYByOrigin.keySet()) {
	  prefab.baseYByOrigin.remove(k);
	  if (++removed >= toRemove) break;
	}
  }

  /**
   * Shares the class lock with rememberActiveOrigin and the same claim map, and trims this
   * prefab's origins against the town's 2048 limit at least 64 at a time.
   */
  private static synchronized boolean rememberScatterActiveOrigin(int worldSeed, @Nonnull RegionOrigin origin, @Nonnull ScatterPrefab prefab) {
	long oKey = originKey(worldSeed, origin.originChunkX, origin.originChunkZ);
	RegionOrigin existing = prefab.activeOrigins.putIfAbsent(oKey, origin);
	if (existing != null) {
	  return true;
	}

	if (!tryClaimPlacement(origin)) {
	  prefab.activeOrigins.remove(oKey, origin);
	  return false;
	}

	indexScatterOriginByChunk(origin, prefab);

	int n = prefab.activeOriginInserts.incrementAndGet();
	if ((n & 0x7F) != 0) {
	  return true;
	}

	int size = prefab.activeOrigins.size();
	if (size <= MOS_EISLEY_MAX_ACTIVE_ORIGINS) {
	  return true;
	}

	int toRemove = size - MOS_EISLEY_MAX_ACTIVE_ORIGINS;
	if (toRemove < 64) toRemove = 64;

	int removed = 0;
	for (Long k : prefab.activeOrigins.keySet()) {
	  RegionOrigin removedOrigin = prefab.activeOrigins.remove(k);
	  if (removedOrigin != null) {
		deindexScatterOriginByChunk(removedOrigin, prefab);
		releasePlacement(removedOrigin);
		prefab.baseYByOrigin.remove(k);
	  }
	  if (++removed >= toRemove) break;
	}
	return true;
  }

  /**
   * Same chunk range rule as indexActiveOriginByChunk, widened by this prefab's blend width.
   */
  private static void indexScatterOriginByChunk(@Nonnull RegionOrigin origin, @Nonnull ScatterPrefab prefab) {
	int minWorldX = origin.minWorldX - prefab.outerBlendWidth;
	int maxWorldX = origin.maxWorldX + prefab.outerBlendWidth;
	int minWorldZ = origin.minWorldZ - prefab.outerBlendWidth;
	int maxWorldZ = origin.maxWorldZ + prefab.outerBlendWidth;

	int minCx = Math.floorDiv(minWorldX, 32);
	int maxCx = Math.floorDiv(maxWorldX, 32);
	int minCz = Math.floorDiv(minWorldZ, 32);
	int maxCz = Math.floorDiv(maxWorldZ, 32);

	for (int cx = minCx; cx <= maxCx; cx++) {
	  for (int cz = minCz; cz <= maxCz; cz++) {
		prefab.activeOriginsByChunk.put(WorldgenMathSupport.chunkKey(cx, cz), origin);
	  }
	}
  }

  /**
   * Two-argument removes leave chunks now indexed to another origin untouched.
   */
  private static void deindexScatterOriginByChunk(@Nonnull RegionOrigin origin, @Nonnull ScatterPrefab prefab) {
	int minWorldX = origin.minWorldX - prefab.outerBlendWidth;
	int maxWorldX = origin.maxWorldX + prefab.outerBlendWidth;
	int minWorldZ = origin.minWorldZ - prefab.outerBlendWidth;
	int maxWorldZ = origin.maxWorldZ + prefab.outerBlendWidth;

	int minCx = Math.floorDiv(minWorldX, 32);
	int maxCx = Math.floorDiv(maxWorldX, 32);
	int minCz = Math.floorDiv(minWorldZ, 32);
	int maxCz = Math.floorDiv(maxWorldZ, 32);

	for (int cx = minCx; cx <= maxCx; cx++) {
	  for (int cz = minCz; cz <= maxCz; cz++) {
		prefab.activeOriginsByChunk.remove(WorldgenMathSupport.chunkKey(cx, cz), origin);
	  }
	}
  }

  /**
   * Fixed placement parameters for one scatter prefab, plus its lazily loaded indexes and
   * per-prefab caches. The town keeps the equivalent state in static fields.
   */
  private static final class ScatterPrefab {
	final String resourcePath;
	final int regionSizeChunks;
	final long regionSalt;
	final long spacingSalt;
	final int minRegionSeparation;
	final double spawnChance;
	final boolean requireMostlyShoreStart;
	final int maxSpawnBaseY;
	final int outerBlendWidth;
	final int platformDepth;
	final int yOffset;
	final int fallbackBaseY;
	final int baseYSafety;
	final int clearTopMargin;

	/**
	 * Guards the two lazy loads of this prefab only.
	 */
	final Object lock = new Object();
	/**
	 * Set before loading, so a failed load is not retried.
	 */
	volatile boolean loadAttempted;
	@Nullable volatile PrefabChunkIndex index;
	volatile boolean entityLoadAttempted;
	@Nullable volatile PrefabEntitySupport.PrefabEntityChunkIndex entities;

	final ConcurrentHashMap<Long, Integer> baseYByOrigin = new ConcurrentHashMap<>();
	final ConcurrentHashMap<Long, RegionOrigin> activeOrigins = new ConcurrentHashMap<>();
	final ConcurrentHashMap<Long, RegionOrigin> activeOriginsByChunk = new ConcurrentHashMap<>();
	final ConcurrentHashMap<Long, Boolean> shoreByOrigin = new ConcurrentHashMap<>();
	final AtomicInteger activeOriginInserts = new AtomicInteger(0);
	final AtomicInteger baseYInserts = new AtomicInteger(0);

	ScatterPrefab(
		String resourcePath,
		int regionSizeChunks,
		long regionSalt,
		long spacingSalt,
		int minRegionSeparation,
		double spawnChance,
		boolean requireMostlyShoreStart,
		int maxSpawnBaseY,
		int outerBlendWidth,
		int platformDepth,
		int yOffset,
		int fallbackBaseY,
		int baseYSafety,
		int clearTopMargin
	) {
	  this.resourcePath = resourcePath;
	  this.regionSizeChunks = regionSizeChunks;
	  this.regionSalt = regionSalt;
	  this.spacingSalt = spacingSalt;
	  this.minRegionSeparation = minRegionSeparation;
	  this.spawnChance = spawnChance;
	  this.requireMostlyShoreStart = requireMostlyShoreStart;
	  this.maxSpawnBaseY = maxSpawnBaseY;
	  this.outerBlendWidth = outerBlendWidth;
	  this.platformDepth = platformDepth;
	  this.yOffset = yOffset;
	  this.fallbackBaseY = fallbackBaseY;
	  this.baseYSafety = baseYSafety;
	  this.clearTopMargin = clearTopMargin;
	}
  }

  /**
   * Double-checked lazy load of the town's block index under MOS_LOCK; a failed load is not
   * retried.
   */
  @Nullable
  private static PrefabChunkIndex getOrLoadMosEisleyIndex() {
	PrefabChunkIndex cached = MOS_EISLEY_INDEX;
	if (cached != null) return cached;

	synchronized (MOS_LOCK) {
	  if (MOS_EISLEY_INDEX != null) return MOS_EISLEY_INDEX;
	  if (MOS_LOAD_ATTEMPTED) return null;
	  MOS_LOAD_ATTEMPTED = true;
	  MOS_EISLEY_INDEX = loadPrefabChunkIndex();
	  return MOS_EISLEY_INDEX;
	}
  }

  /**
   * Lazy load of the town's entities, with its own attempt flag so block and entity loading fail
   * independently.
   */
  @Nullable
  private static PrefabEntitySupport.PrefabEntityChunkIndex getOrLoadMosEisleyEntities() {
	PrefabEntitySupport.PrefabEntityChunkIndex cached = MOS_EISLEY_ENTITIES;
	if (cached != null) return cached;

	synchronized (MOS_LOCK) {
	  if (MOS_EISLEY_ENTITIES != null) return MOS_EISLEY_ENTITIES;
	  if (MOS_ENTITY_LOAD_ATTEMPTED) return null;
	  MOS_ENTITY_LOAD_ATTEMPTED = true;
	  MOS_EISLEY_ENTITIES = PrefabEntitySupport.loadEntityChunkIndex(TatooinePrefabPaster.class, MOS_EISLEY_PREFAB_RESOURCE);
	  return MOS_EISLEY_ENTITIES;
	}
  }

  /**
   * Reads the environment at the surface of eight fixed sample columns and returns true when at
   * least 5 of the 8 match the shore environment. getHeight receives world coordinates,
   * getEnvironment chunk-local ones. A failing height read samples at Y 0.
   */
  private static boolean isMostlyTatooineShore(@Nonnull ChunkAccess chunk) {
	int shoreEnvIdx = getEnvTatooineShoresId();
	if (shoreEnvIdx < 0) return false;

	int hits = 0;
	for (int[] p : SHORE_SAMPLES) {
	  int lx = p[0];
	  int lz = p[1];
	  int worldX = (chunk.getX() << 5) + lx;
	  int worldZ = (chunk.getZ() << 5) + lz;
	  int y;
	  try {
		y = chunk.getHeight(worldX, worldZ);
	  } catch (Throwable ignored) {
		y = 0;
	  }
	  if (y < 0) y = 0;
	  if (y > 319) y = 319;

	  int id = chunk.getEnvironment(lx, y, lz);
	  if (id == shoreEnvIdx) hits++;
	}
	// 5/8 threshold = "mostly" without being too strict.
	return hits >= 5;
  }

  // --- Mos Eisley prefab loading state ---
  private static final Object MOS_LOCK = new Object();
  /**
   * Written only under MOS_LOCK; once true, the index load is never tried again.
   */
  private static volatile boolean MOS_LOAD_ATTEMPTED = false;
  @Nullable private static volatile PrefabChunkIndex MOS_EISLEY_INDEX;

  private static volatile boolean MOS_ENTITY_LOAD_ATTEMPTED = false;
  @Nullable private static volatile PrefabEntitySupport.PrefabEntityChunkIndex MOS_EISLEY_ENTITIES;

  /**
   * Loads the town resource.
   */
  @Nullable
  private static PrefabChunkIndex loadPrefabChunkIndex() {
	return loadPrefabChunkIndex(MOS_EISLEY_PREFAB_RESOURCE);
  }

  /**
   * Line-based reader for pretty-printed prefab JSON with one key per line. Anchor keys are read
   * before the "blocks" line; inside the array, brace depth marks where each block object ends,
   * and its collected fields are committed there. Sandstone is renamed to sand, names the asset
   * map cannot resolve are dropped, and the lowest Y per column is gathered for the footprint.
   * Returns null when the resource is missing, yields no blocks, or anything throws.
   */
  @Nullable
  private static PrefabChunkIndex loadPrefabChunkIndex(@Nonnull String resourcePath) {
	try (InputStream in = TatooinePrefabPaster.class.getClassLoader().getResourceAsStream(resourcePath)) {
	  if (in == null) {
		System.err.println("Prefab not found: " + resourcePath);
		return null;
	  }

	  BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
	  PrefabChunkIndex idx = new PrefabChunkIndex();

	  String line;
	  boolean inBlocks = false;
	  // Brace depth inside the current block object; 0 means between objects.
	  int blockObjectDepth = 0;

	  // Per-block transient fields
	  Integer x = null, y = null, z = null;
	  String name = null;
	  Integer rotation = null;
	  Integer filler = null;
	  String blockSpawnerId = null;
	  // Lowest relative Y seen in each XZ column, keyed by terrainColumnKey.
	  HashMap<Long, Integer> lowestRelYByColumn = new HashMap<>();

	  while ((line = br.readLine()) != null) {
		String t = line.trim();

		// Header lines before "blocks" are only scanned for the anchor; lines after "blocks" never
		// update it.
		if (!inBlocks) {
		  if (t.startsWith("\"anchorX\"")) {
			idx.anchorX = parseIntValue(t);
		  } else if (t.startsWith("\"anchorY\"")) {
			idx.anchorY = parseIntValue(t);
		  } else if (t.startsWith("\"anchorZ\"")) {
			idx.anchorZ = parseIntValue(t);
		  } else if (t.startsWith("\"blocks\"")) {
			inBlocks = true;
		  }
		  continue;
		}

		// In blocks array.
		// Entering a new object when we're at depth 0.
		if (blockObjectDepth == 0) {
		  // A line starting with "]" between objects closes the blocks array and ends parsing.
		  if (t.startsWith("]")) {
			// end of blocks array
			break;
		  }
		}

		// Keys are only recognised at the start of a trimmed line, at any brace depth.
		if (t.startsWith("\"x\"")) {
		  x = parseIntValue(t);
		} else if (t.startsWith("\"y\"")) {
		  y = parseIntValue(t);
		} else if (t.startsWith("\"z\"")) {
		  z = parseIntValue(t);
		} else if (t.startsWith("\"name\"")) {
		  name = parseStringValue(t);
		} else if (t.startsWith("\"rotation\"")) {
		  rotation = parseIntValue(t);
		} else if (t.startsWith("\"filler\"")) {
		  filler = parseIntValue(t);
		} else if (t.startsWith("\"BlockSpawnerId\"")) {
		  blockSpawnerId = parseStringValue(t);
		}

		// Track nesting so nested objects (e.g. "components") don't terminate early.
		int previousDepth = blockObjectDepth;
		blockObjectDepth += countChar(t, '{');
		blockObjectDepth -= countChar(t, '}');
		if (blockObjectDepth < 0) blockObjectDepth = 0;

		// When the outer Block object is finished, commit.
		if (previousDepth > 0 && blockObjectDepth == 0) {
		  if (x != null && y != null && z != null && name != null) {
			// Replace Rock_Sandstone with Soil_Sand_White.
			String effectiveName = "Rock_Sandstone".equals(name) ? "Soil_Sand_White" : name;

			// Names resolving to a negative index are dropped along with their fields.
			int blockId = BlockType.getAssetMap().getIndex(effectiveName);
			if (blockId >= 0) {
			  int f = (filler != null) ? filler : 0;

			  // Coordinates become relative to the anchor, which pasteChunkSlice later places at
			  // the origin corner and base Y.
			  int relX = x - idx.anchorX;
			  int relY = y - idx.anchorY;
			  int relZ = z - idx.anchorZ;

			  if (relY < idx.minRelY) idx.minRelY = relY;
			  if (relY > idx.maxRelY) idx.maxRelY = relY;

			  if (relX < idx.minRelX) idx.minRelX = relX;
			  if (relX > idx.maxRelX) idx.maxRelX = relX;
			  if (relZ < idx.minRelZ) idx.minRelZ = relZ;
			  if (relZ > idx.maxRelZ) idx.maxRelZ = relZ;

			  // IMPORTANT: compute buckets using global floorDiv to keep origin-local slicing consistent.
			  int relCx = Math.floorDiv(relX, 32);
			  int relCz = Math.floorDiv(relZ, 32);

			  if (relCx < idx.minRelChunkX) idx.minRelChunkX = relCx;
			  if (relCx > idx.maxRelChunkX) idx.maxRelChunkX = relCx;
			  if (relCz < idx.minRelChunkZ) idx.minRelChunkZ = relCz;
			  if (relCz > idx.maxRelChunkZ) idx.maxRelChunkZ = relCz;

			  long key = WorldgenMathSupport.chunkKey(relCx, relCz);
			  ChunkBlocks list = idx.blocksByChunk.computeIfAbsent(key, k -> new ChunkBlocks());
			  int r = (rotation != null) ? rotation : 0;
			  list.add(relX, relY, relZ, blockId, r, f, blockSpawnerId);

			  // Keeps the lowest Y per column; buildTerrainFootprint uses it to find the prefab's
			  // ground level.
			  long columnKey = terrainColumnKey(relX, relZ);
			  Integer existingLowestY = lowestRelYByColumn.get(columnKey);
			  if (existingLowestY == null || relY < existingLowestY) {
				lowestRelYByColumn.put(columnKey, relY);
			  }
			}
		  }
		  // reset per-block fields
		  x = y = z = null;
		  name = null;
		  rotation = null;
		  filler = null;
		  blockSpawnerId = null;
		}
	  }

	  // A prefab with no usable blocks counts as a failed load.
	  if (idx.blocksByChunk.isEmpty()) {
		return null;
	  }

	  buildTerrainFootprint(idx, lowestRelYByColumn);

	  return idx;
	} catch (Throwable e) {
	  OrbisGalacticLogger.get().warn("Failed to load Tatooine prefab: " + resourcePath, e);
	  return null;
	}
  }

  /**
   * Parses the text after the first colon, minus one trailing comma: "x": -12, gives -12. No colon
   * gives 0; a malformed number throws, and the loader then discards the whole prefab.
   */
  private static int parseIntValue(@Nonnull String trimmedJsonLine) {
	int idx = trimmedJsonLine.indexOf(':');
	if (idx < 0) return 0;
	String v = trimmedJsonLine.substring(idx + 1).trim();
	// strip trailing comma if present
	if (v.endsWith(",")) v = v.substring(0, v.length() - 1).trim();
	return Integer.parseInt(v);
  }

  @Nonnull
  private static String parseStringValue(@Nonnull String trimmedJsonLine) {
	int idx = trimmedJsonLine.indexOf(':');
	if (idx < 0) return "";
	String v = trimmedJsonLine.substring(idx + 1).trim();
	int first = v.indexOf('"');
	if (first < 0) return "";
	int second = v.indexOf('"', first + 1);
	if (second < 0) return "";
	return v.substring(first + 1, second);
  }

  /**
   * Counts every occurrence of the character in the line, quoted text included.
   */
  private static int countChar(@Nonnull String value, char needle) {
	int count = 0;
	for (int i = 0; i < value.length(); i++) {
	  if (value.charAt(i) == needle) {
		count++;
	  }
	}
	return count;
  }

  /**
   * Picks the prefab's dominant ground level, the most common lowest-Y over all columns, with ties
   * going to the higher Y. The footprint keeps the columns whose lowest block lies within 4 of
   * that level; if none do, every column is kept. The footprint is then compiled with a 32-block
   * distance margin.
   */
  private static void buildTerrainFootprint(@Nonnull PrefabChunkIndex idx, @Nonnull HashMap<Long, Integer> lowestRelYByColumn) {
	if (lowestRelYByColumn.isEmpty()) return;

	HashMap<Integer, Integer> bottomYHistogram = new HashMap<>();
	for (Integer relY : lowestRelYByColumn.values()) {
	  bottomYHistogram.merge(relY, 1, Integer::sum);
	}

	// Example: 300 columns bottoming at Y 0, 40 at Y 1 and 12 at Y 9 give dominant Y 0, so columns
	// with lowest Y from -4 to 4 are kept and the 12 at Y 9 are dropped.
	int dominantGroundY = idx.minRelY;
	int dominantGroundCount = Integer.MIN_VALUE;
	for (Map.Entry<Integer, Integer> entry : bottomYHistogram.entrySet()) {
	  int relY = entry.getKey();
	  int count = entry.getValue();
	  if (count > dominantGroundCount || (count == dominantGroundCount && relY > dominantGroundY)) {
		dominantGroundY = relY;
		dominantGroundCount = count;
	  }
	}

	PrefabFootprint footprint = new PrefabFootprint();
	int minSupportY = dominantGroundY - PREFAB_FOOTPRINT_GROUND_SLACK;
	int maxSupportY = dominantGroundY + PREFAB_FOOTPRINT_GROUND_SLACK;
	for (Map.Entry<Long, Integer> entry : lowestRelYByColumn.entrySet()) {
	  int relY = entry.getValue();
	  if (relY < minSupportY || relY > maxSupportY) continue;
	  long key = entry.getKey();
	  // Decodes terrainColumnKey: the arithmetic shift restores relX, and the int cast of the low
	  // half restores relZ with its sign, so -5 comes back as -5.
	  int relX = (int)(key >> 32);
	  int relZ = (int) key;
	  footprint.add(relX, relZ);
	}

	// Fallback so a prefab whose columns all miss the band still gets a footprint.
	if (footprint.isEmpty()) {
	  for (Long key : lowestRelYByColumn.keySet()) {
		int relX = (int)(key >> 32);
		int relZ = (int) key.longValue();
		footprint.add(relX, relZ);
	  }
	}

	footprint.compile(EDT_MARGIN);
	// Null here makes distanceToTerrainFootprint fall back to the block box.
	idx.terrainFootprint = footprint.isEmpty() ? null : footprint;
  }
}
