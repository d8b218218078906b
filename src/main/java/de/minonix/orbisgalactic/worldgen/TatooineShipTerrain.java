/*
 * Reshapes terrain around a landing site so the ship rests on a flat pad that slopes into the land
 * around it. plan runs first and reads the terrain. It visits the ship footprint plus a margin and
 * keeps columns within a round distance of the footprint. For each it records the old height, a
 * blended target height, how high to clear and the old surface block. apply then edits the chunks
 * from that list: it builds up raised columns, clears air above, and re-lays the surface on
 * lowered columns. Both methods need every touched chunk in the map under
 * ChunkUtil.indexChunkFromBlock keys, and throw otherwise.
 */
package de.minonix.orbisgalactic.worldgen;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

import de.minonix.orbisgalactic.util.ChunkAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class TatooineShipTerrain {

    public static final int BLEND_MARGIN = 10;
    private static final int SAND_LAYERS = 3;
    private static final int DECORATION_CLEAR_MARGIN = 4;
    private static final int SETTINGS = 31;

    private TatooineShipTerrain() {
    }

    public record Column(int x, int z, int originalY, int surfaceY, int clearTopY, int surfaceBlockId) {

        /**
         * Lowest y this column's edit can reach: the old height or the bottom surface layer,
         * whichever is lower, never below 0.
         */
        public int minY() {
            return Math.max(0, Math.min(this.originalY, this.surfaceY - SAND_LAYERS + 1));
        }
    }

    public static List<Column> plan(Map<Long, ChunkAccess> chunks, TatooineShipPlacement.LandingSite site) {
        List<Column> columns = new ArrayList<>();
        int groundY = site.worldY() - 1;
        for (int x = site.minX() - BLEND_MARGIN; x <= site.maxX() + BLEND_MARGIN; x++) {
            for (int z = site.minZ() - BLEND_MARGIN; z <= site.maxZ() + BLEND_MARGIN; z++) {
                // How far x lies outside the footprint, 0 when inside; dz is the same for z.
                int dx = Math.max(Math.max(site.minX() - x, x - site.maxX()), 0);
                int dz = Math.max(Math.max(site.minZ() - z, z - site.maxZ()), 0);
                double distance = Math.hypot(dx, dz);
                // Using the Euclidean distance rounds the corners of the blend ring.
                if (distance >= BLEND_MARGIN) {
                    continue;
                }

                ChunkAccess chunk = chunks.get(ChunkUtil.indexChunkFromBlock(x, z));
                if (chunk == null) {
                    throw new IllegalStateException("Ship terrain blending chunk did not load");
                }
                int originalY = chunk.getHeight(x, z);
                boolean footprint = dx == 0 && dz == 0;
                if (originalY < 0) {
                    if (footprint) {
                        throw new IllegalStateException("Missing ground at Tatooine ship landing site");
                    }
                    continue;
                }

                double t = distance / BLEND_MARGIN;
                // One minus smoothstep: weight 1 at the footprint edge, 0 at the margin. At
                // distance 5, t = 0.5 and weight = 0.5, so old height 70 with ground 60 gives 65.
                double weight = 1.0 - t * t * (3.0 - 2.0 * t);
                int targetY = (int) Math.round(originalY + (groundY - originalY) * weight);
                // Margin columns that would not move are dropped. Footprint columns are always
                // kept so their headroom gets cleared.
                if (!footprint && targetY == originalY) {
                    continue;
                }
                // Clears at least 4 blocks above the old surface to remove decorations, and up to
                // the ship's top on the footprint, capped at 319.
                int clearTop = Math.min(319, Math.max(originalY + DECORATION_CLEAR_MARGIN, footprint ? site.maxY() : targetY));
                columns.add(new Column(x, z, originalY, targetY, clearTop, chunk.getBlock(x, originalY, z)));
            }
        }
        return columns;
    }

    public static void apply(Map<Long, ChunkAccess> chunks, List<Column> columns) {
        int sandId = BlockType.getAssetMap().getIndex("Soil_Sand_White");
        // Block indexes of 0 or less are treated as missing. Sandstone falls back to sand.
        BlockType sand = sandId > 0 ? BlockType.getAssetMap().getAsset(sandId) : null;
        if (sand == null) {
            throw new IllegalStateException("Tatooine landing sand asset is missing");
        }
        int rockId = BlockType.getAssetMap().getIndex("Rock_Sandstone");
        BlockType rock = rockId > 0 ? BlockType.getAssetMap().getAsset(rockId) : null;
        if (rock == null) {
            rockId = sandId;
            rock = sand;
        }
        for (Column column : columns) {
            ChunkAccess chunk = chunks.get(ChunkUtil.indexChunkFromBlock(column.x(), column.z()));
            if (chunk == null) {
                throw new IllegalStateException("Ship terrain blending chunk unloaded");
            }
            BlockType originalSurface = BlockType.getAssetMap().getAsset(column.surfaceBlockId());
            // Soil and sandstone surfaces are kept; any other surface becomes white sand.
            boolean naturalSurface = originalSurface != null
                    && (originalSurface.getId().startsWith("Soil_") || originalSurface.getId().startsWith("Rock_Sandstone"));
            int surfaceId = naturalSurface ? column.surfaceBlockId() : sandId;
            BlockType surface = naturalSurface ? originalSurface : sand;
            boolean rockSurface = surface.getId().startsWith("Rock_Sandstone");

            // On a raised column, the top 3 layers use the surface block and lower fill uses
            // sandstone, unless the surface is itself sandstone. For old height 60 and target 65,
            // y 61-62 get rock and y 63-65 get surface.
            for (int y = column.originalY() + 1; y <= column.surfaceY(); y++) {
                boolean topLayer = y > column.surfaceY() - SAND_LAYERS;
                set(chunk, column.x(), y, column.z(), !topLayer && !rockSurface ? rockId : surfaceId, !topLayer && !rockSurface ? rock : surface);
            }
            for (int y = column.surfaceY() + 1; y <= column.clearTopY(); y++) {
                if (chunk.getBlock(column.x(), y, column.z()) != 0) {
                    set(chunk, column.x(), y, column.z(), 0, BlockType.EMPTY);
                }
            }
            // On a lowered column, the clearing above has exposed whatever lay below. This step
            // re-lays the top 3 layers with the surface block.
            if (column.surfaceY() < column.originalY()) {
                for (int y = Math.max(0, column.surfaceY() - SAND_LAYERS + 1); y <= column.surfaceY(); y++) {
                    set(chunk, column.x(), y, column.z(), surfaceId, surface);
                }
            }
        }
    }

    private static void set(ChunkAccess chunk, int x, int y, int z, int id, BlockType type) {
        // A false result from setBlock is an error only when the block does not already hold the
        // wanted id.
        if (!chunk.setBlock(x, y, z, id, type, 0, 0, SETTINGS) && chunk.getBlock(x, y, z) != id) {
            throw new IllegalStateException("Could not shape Tatooine ship landing terrain at " + x + ", " + y + ", " + z);
        }
    }

}
