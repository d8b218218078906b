/*
 * On each newly generated chunk of the world with the Tatooine world name, this listener pastes
 * all Tatooine prefabs, and in the chunk holding the seed's ship position it starts the ship
 * placement. Placement is an asynchronous chain on the world executor: load the origin chunk,
 * resolve a landing site, load every chunk column that terrain blending may touch, plan the
 * terrain changes, load the vertical sections the plan modifies, and finally apply the plan, set
 * the ship block and add a map marker. A single future per world in a weak map merges repeated
 * requests; it is dropped on failure so that a later trigger can retry.
 */
package de.minonix.orbisgalactic.listeners;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.events.ChunkPreLoadProcessEvent;
import com.hypixel.hytale.server.core.universe.world.meta.state.BlockMapMarkersResource;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import de.minonix.orbisgalactic.OrbisGalacticLogger;
import de.minonix.orbisgalactic.util.ChunkAccess;
import de.minonix.orbisgalactic.worldgen.TatooinePrefabPaster;
import de.minonix.orbisgalactic.worldgen.TatooineShipPlacement;
import de.minonix.orbisgalactic.worldgen.TatooineShipTerrain;
import de.minonix.orbisgalactic.worldgen.TatooineWorlds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

public final class TatooineChunkPreLoadListener {
    private static final String TATOOINE_SHIP_MARKER_NAME = "Spaceship";
    private static final String TATOOINE_SHIP_MARKER_ICON = "Warp.png";
    /**
     * Weak keys let entries go away once a World is no longer referenced. A WeakHashMap is not
     * thread-safe, so every access synchronizes on the map itself. Successful futures stay in the
     * map, so later calls return at once.
     */
    private static final Map<World, CompletableFuture<Void>> SHIP_PLACEMENTS = new WeakHashMap<>();

    private TatooineChunkPreLoadListener() {}

    public static void register() {
        HytaleServer.get().getEventBus().registerGlobal(ChunkPreLoadProcessEvent.class, TatooineChunkPreLoadListener::onChunkPreLoad);
    }

    private static void onChunkPreLoad(@Nonnull ChunkPreLoadProcessEvent event) {
        if (!event.isNewlyGenerated()) {
            return;
        }

        World world = event.getWorld();
        if (!TatooineWorlds.TATOOINE_WORLD_NAME.equals(world.getName())) {
            return;
        }

        ChunkAccess chunk = ChunkAccess.forPreLoad(event);
        int seed = (int) world.getWorldConfig().getSeed();
        TatooinePrefabPaster.tryPasteAllPrefabs(chunk, seed);

        int[] xz = TatooineShipPlacement.getTatooineShipWorldXZ(seed);
        // The chunk's packed index is compared with the index of the chunk that contains the
        // ship's base x/z.
        if (chunk.getIndex() != ChunkUtil.indexChunkFromBlock(xz[0], xz[1])) {
            return;
        }
        // The future is not handed back to the event; a failure is only logged, and the cleared
        // map entry lets a later call start a new attempt.
        ensureShipPlaced(world, xz[0], xz[1]).whenComplete((ignored, error) -> {
            if (error != null) {
                OrbisGalacticLogger.get().error("Failed to place Tatooine spaceship", error);
            }
        });
    }

    /**
     * Returns the pending or already successful future for the world if there is one. Otherwise it
     * creates the result and stores it under the lock before any work starts, so concurrent
     * callers share it. Coordinates passed by later callers are ignored while an entry exists.
     */
    public static CompletableFuture<Void> ensureShipPlaced(World world, int baseWorldX, int baseWorldZ) {
        synchronized (SHIP_PLACEMENTS) {
            CompletableFuture<Void> existing = SHIP_PLACEMENTS.get(world);
            if (existing != null) return existing;

            CompletableFuture<Void> result = new CompletableFuture<>();
            SHIP_PLACEMENTS.put(world, result);
            // Composing onto an already completed future runs placeShipWhenLoaded right here, but
            // turns anything it throws into an exceptional completion instead of an exception
            // inside the lock. If it finishes at once, the callback also runs here, and
            // re-entering the same monitor is allowed.
            CompletableFuture.<Void>completedFuture(null).thenCompose(ignored -> placeShipWhenLoaded(world, baseWorldX, baseWorldZ)).whenComplete((value, error) -> {
                if (error == null) {
                    result.complete(value);
                } else {
                    // Forget the failed attempt so a later chunk load can retry
                    synchronized (SHIP_PLACEMENTS) {
                        // The two-argument remove deletes the entry only if it still maps to this
                        // attempt's future.
                        SHIP_PLACEMENTS.remove(world, result);
                    }
                    result.completeExceptionally(error);
                }
            });
            return result;
        }
    }

    private static CompletableFuture<Void> placeShipWhenLoaded(World world, int baseWorldX, int baseWorldZ) {
        long originIndex = ChunkUtil.indexChunkFromBlock(baseWorldX, baseWorldZ);
        ChunkStore store = world.getChunkStore();
        return store.getChunkReferenceAsync(originIndex, 32).thenComposeAsync(reference -> {
            // A missing or invalid reference counts as "not loaded" and fails the placement.
            ChunkAccess origin = reference == null || !reference.isValid() ? null : ChunkAccess.getLoaded(world, originIndex);
            if (origin == null) return CompletableFuture.failedFuture(new IllegalStateException("Tatooine ship chunk did not load"));
            TatooineShipPlacement.LandingSite site = TatooineShipPlacement.resolveLandingSite(origin, baseWorldX, baseWorldZ);
            if (site == null) return CompletableFuture.failedFuture(new IllegalStateException("No safe Tatooine ship landing site"));
            int shipId = BlockType.getAssetMap().getIndex("OrbisGalactic_Spaceship");
            var shipType = shipId < 0 ? null : BlockType.getAssetMap().getAsset(shipId);
            if (shipType == null) return CompletableFuture.failedFuture(new IllegalStateException("Tatooine spaceship block asset is missing"));
            // If the ship block already sits at the site, this finishes successfully without
            // touching the terrain.
            if (origin.getBlock(site.worldX(), site.worldY(), site.worldZ()) == shipId) return CompletableFuture.completedFuture(null);

            // Load every chunk column around the landing site that the terrain blending may touch
            int margin = TatooineShipTerrain.BLEND_MARGIN;
            Map<Long, CompletableFuture<Ref<ChunkStore>>> columns = new HashMap<>();
            // The loops cover the chunk columns under the site's bounding box widened by the blend
            // margin on every side, so a site near a chunk edge also loads the neighbouring
            // column.
            for (int cx = ChunkUtil.chunkCoordinate(site.minX() - margin); cx <= ChunkUtil.chunkCoordinate(site.maxX() + margin); cx++) {
                for (int cz = ChunkUtil.chunkCoordinate(site.minZ() - margin); cz <= ChunkUtil.chunkCoordinate(site.maxZ() + margin); cz++) {
                    long index = ChunkUtil.indexChunk(cx, cz);
                    // The origin's reference is reused instead of being requested a second time.
                    columns.put(index, index == originIndex ? CompletableFuture.completedFuture(reference) : store.getChunkReferenceAsync(index, 32));
                }
            }
            return CompletableFuture.allOf(columns.values().toArray(CompletableFuture[]::new)).thenComposeAsync(ignored -> {
                Map<Long, ChunkAccess> terrain = new HashMap<>();
                for (Map.Entry<Long, CompletableFuture<Ref<ChunkStore>>> entry : columns.entrySet()) {
                    // join does not block here, because allOf has already completed every future.
                    var ref = entry.getValue().join();
                    ChunkAccess chunk = ref == null || !ref.isValid() ? null : ChunkAccess.getLoaded(world, entry.getKey());
                    // Any blending column that did not load fails the whole placement before a
                    // plan is made.
                    if (chunk == null) return CompletableFuture.failedFuture(new IllegalStateException("Ship terrain blending chunk did not load"));
                    terrain.put(entry.getKey(), chunk);
                }
                List<TatooineShipTerrain.Column> plan = TatooineShipTerrain.plan(terrain, site);
                // Vertical section range per chunk column that the plan modifies
                Map<Long, int[]> ranges = new HashMap<>();
                for (var column : plan) {
                    long columnIndex = ChunkUtil.indexChunkFromBlock(column.x(), column.z());
                    // The bounds start at MAX_VALUE and MIN_VALUE, so the first column of a chunk
                    // sets both of them.
                    int[] range = ranges.computeIfAbsent(columnIndex, key -> new int[] { Integer.MAX_VALUE, Integer.MIN_VALUE });
                    range[0] = Math.min(range[0], ChunkUtil.chunkCoordinate(column.minY()));
                    // Each chunk's range runs from its lowest minY section to its highest
                    // clearTopY section, in section coordinates.
                    range[1] = Math.max(range[1], ChunkUtil.chunkCoordinate(column.clearTopY()));
                }
                List<CompletableFuture<?>> sections = new ArrayList<>();
                for (var entry : ranges.entrySet()) {
                    for (int sy = entry.getValue()[0]; sy <= entry.getValue()[1]; sy++) {
                        sections.add(store.getChunkSectionReferenceAsync(ChunkUtil.xOfChunkIndex(entry.getKey()), sy, ChunkUtil.zOfChunkIndex(entry.getKey()), 32).thenApply(section -> {
                            // An invalid section fails its future, which fails allOf and so the
                            // whole placement chain.
                            if (section == null || !section.isValid()) throw new IllegalStateException("Tatooine ship section did not load");
                            return section;
                        }));
                    }
                }
                return CompletableFuture.allOf(sections.toArray(CompletableFuture[]::new)).thenRunAsync(() -> {
                    // The chunk handles are fetched again after the wait for sections, replacing
                    // those used for planning; a column that has unloaded in the meantime aborts
                    // the placement.
                    for (long loadedIndex : columns.keySet()) {
                        ChunkAccess loaded = ChunkAccess.getLoaded(world, loadedIndex);
                        if (loaded == null) throw new IllegalStateException("Ship terrain blending chunk unloaded before placement");
                        terrain.put(loadedIndex, loaded);
                    }
                    // The terrain plan is applied first and the ship block is set afterwards, in
                    // the origin chunk.
                    TatooineShipTerrain.apply(terrain, plan);
                    ChunkAccess originChunk = terrain.get(originIndex);
                    boolean placed = originChunk.setBlock(site.worldX(), site.worldY(), site.worldZ(), shipId, shipType, 0, 0, 4);
                    // A false return from setBlock is accepted when the block at the site already
                    // is the ship.
                    if (!placed && originChunk.getBlock(site.worldX(), site.worldY(), site.worldZ()) != shipId) {
                        throw new IllegalStateException("Tatooine spaceship block could not be placed");
                    }
                    tryAddTatooineShipMarker(world, site.worldX(), site.worldY(), site.worldZ());
                }, world);
            }, world);
        }, world);
    }

    private static void tryAddTatooineShipMarker(@Nonnull World world, int worldX, int worldY, int worldZ) {
        // Runs as a separate world task and swallows any failure, so a missing marker does not
        // fail the placement future.
        world.execute(() -> {
            try {
                BlockMapMarkersResource resource = world.getChunkStore().getStore().getResource(BlockMapMarkersResource.getResourceType());
                resource.addMarker(new Vector3i(worldX, worldY, worldZ), TATOOINE_SHIP_MARKER_NAME, TATOOINE_SHIP_MARKER_ICON);
            } catch (Throwable ignored) {
            }
        });
    }
}
