/*
 * On each newly generated chunk of a world whose generator is the Ilum provider, this listener
 * pastes Ilum prefabs and tries to place the ship trigger block. The ship goes only into the
 * single chunk that contains the seed's ship position, one block above the surface there, and a
 * map marker is added when it is placed. Ship coordinates are cached per seed, and the ship
 * block's index and type are looked up once and kept in volatile fields. Block writes run on the
 * world's executor once the chunk reference resolves, and the marker is queued as a further world
 * task.
 */
package de.minonix.orbisgalactic.listeners;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.events.ChunkPreLoadProcessEvent;
import com.hypixel.hytale.server.core.universe.world.meta.state.BlockMapMarkersResource;

import de.minonix.orbisgalactic.util.ChunkAccess;
import de.minonix.orbisgalactic.worldgen.IlumPrefabPaster;
import de.minonix.orbisgalactic.worldgen.IlumWorldGenProvider;

import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

public final class IlumChunkPreLoadListener {
    private static final String ILUM_SHIP_MARKER_NAME = "Spaceship";
    private static final String ILUM_SHIP_MARKER_ICON = "Warp.png";

    /**
     * Keyed by the int-truncated seed; computeIfAbsent computes each seed's x/z pair once, even
     * under concurrent chunk loads.
     */
    private static final ConcurrentHashMap<Integer, int[]> ILUM_SHIP_XZ_BY_SEED = new ConcurrentHashMap<>();
    /**
     * Integer.MIN_VALUE means "not yet looked up"; after the first lookup this holds the asset
     * index, and a negative index means the asset was not found.
     */
    private static volatile int ILUM_SHIP_BLOCK_ID = Integer.MIN_VALUE;
    @Nonnull
    private static volatile BlockType ILUM_SHIP_BLOCK_TYPE = BlockType.EMPTY;

    private IlumChunkPreLoadListener() {}

    public static void register() {
        HytaleServer.get().getEventBus().registerGlobal(ChunkPreLoadProcessEvent.class, IlumChunkPreLoadListener::onChunkPreLoad);
    }

    private static void onChunkPreLoad(@Nonnull ChunkPreLoadProcessEvent event) {
        // Chunks loaded from storage are skipped, so a chunk is decorated only when it is first
        // generated.
        if (!event.isNewlyGenerated()) {
            return;
        }

        World world = event.getWorld();
        if (world == null || !(world.getWorldConfig().getWorldGenProvider() instanceof IlumWorldGenProvider)) {
            return;
        }

        ChunkAccess chunk = ChunkAccess.forPreLoad(event);
        // The seed is cut down to an int, and this same value is the key of the per-seed cache.
        int seed = (int) world.getWorldConfig().getSeed();
        IlumPrefabPaster.tryPasteIlumPrefabs(chunk, seed);
        tryPlaceIlumShipTrigger(chunk, seed);
    }

    private static void tryPlaceIlumShipTrigger(@Nonnull ChunkAccess chunk, int seed) {
        int shipBlockId = getIlumShipBlockId();
        if (shipBlockId < 0) {
            return;
        }
        BlockType shipType = getIlumShipBlockType();

        int[] xz = ILUM_SHIP_XZ_BY_SEED.computeIfAbsent(seed, IlumWorldGenProvider::getIlumShipWorldXZ);
        int worldX = xz[0];
        int worldZ = xz[1];

        // floorDiv keeps negative coordinates in the right chunk: worldX = -5 gives chunk -1,
        // where plain division would give 0.
        int targetCx = Math.floorDiv(worldX, 32);
        int targetCz = Math.floorDiv(worldZ, 32);
        if (chunk.getX() != targetCx || chunk.getZ() != targetCz) {
            return;
        }

        int topY = chunk.getHeight(worldX, worldZ);
        // A negative height means there is no usable surface, and a top at 319 or above leaves no
        // room for a block above it. For example, topY 64 places the ship at 65.
        if (topY < 0 || topY >= 319) {
            return;
        }
        int placeY = Math.min(319, topY + 1);

        World world = chunk.getWorld();
        // The write is deferred until the store hands back the chunk reference, then runs on the
        // world executor; if the chunk is not loaded at that point, nothing is placed.
        world.getChunkStore().getChunkReferenceAsync(ChunkUtil.indexChunkFromBlock(worldX, worldZ)).thenAcceptAsync(reference -> {
            ChunkAccess shipChunk = ChunkAccess.getLoaded(world, ChunkUtil.indexChunkFromBlock(worldX, worldZ));
            if (shipChunk == null) return;
            // Clear the spot first, then place the ship keeping the existing rotation
            int rotationIndex = shipChunk.getRotationIndex(worldX, placeY, worldZ);
            // The rotation is read before this clearing write because the clear stores rotation 0.
            shipChunk.setBlock(worldX, placeY, worldZ, 0,  BlockType.EMPTY, 0, 0, 4);
            // The marker is added only when setBlock reports success.
            if (shipChunk.setBlock(worldX, placeY, worldZ, shipBlockId,  shipType, rotationIndex, 0, 4)) {
                tryAddIlumShipMarker(world, worldX, placeY, worldZ);
            }
        }, world);
    }

    /**
     * This is a lock-free lazy lookup: racing first callers may each query the asset map and write
     * the same results.
     */
    private static int getIlumShipBlockId() {
        int cached = ILUM_SHIP_BLOCK_ID;
        if (cached != Integer.MIN_VALUE) {
            return cached;
        }

        int resolved = BlockType.getAssetMap().getIndex("OrbisGalactic_Spaceship");
        BlockType type = resolved >= 0 ? BlockType.getAssetMap().getAsset(resolved) : null;
        // Publish the type before the id, so a thread that sees the id cached also sees the type
        ILUM_SHIP_BLOCK_TYPE = type != null ? type : BlockType.EMPTY;
        ILUM_SHIP_BLOCK_ID = resolved;
        return resolved;
    }

    @Nonnull
    private static BlockType getIlumShipBlockType() {
        // Forces the lookup if it has not run yet; because the type is written before the id,
        // reading the type afterwards sees the resolved value.
        if (ILUM_SHIP_BLOCK_ID == Integer.MIN_VALUE) {
            getIlumShipBlockId();
        }
        return ILUM_SHIP_BLOCK_TYPE;
    }

    private static void tryAddIlumShipMarker(@Nonnull World world, int worldX, int worldY, int worldZ) {
        // Runs as its own world task, and any failure to get the resource or add the marker is
        // swallowed, so the ship block stays placed either way.
        world.execute(() -> {
            try {
                BlockMapMarkersResource resource = world.getChunkStore().getStore().getResource(BlockMapMarkersResource.getResourceType());
                resource.addMarker(new Vector3i(worldX, worldY, worldZ), ILUM_SHIP_MARKER_NAME, ILUM_SHIP_MARKER_ICON);
            } catch (Throwable ignored) {
            }
        });
    }
}
