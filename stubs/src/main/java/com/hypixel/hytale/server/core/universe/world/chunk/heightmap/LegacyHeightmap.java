// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.universe.world.chunk.heightmap;

import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Heights per column of a chunk, kept up to date block by block. */
public class LegacyHeightmap {
    /** Finds the block section (chunkX, sectionY, chunkZ) through a caller's context; null if it is not there. */
    @FunctionalInterface
    public interface SectionAccessor<T> {
        @Nullable
        BlockSection get(T context, int chunkX, int sectionY, int chunkZ);
    }

    private final int[] heights = new int[32 * 32];

    public LegacyHeightmap() {
        Arrays.fill(this.heights, Integer.MIN_VALUE);
    }

    private static int column(int x, int z) {
        return ((z & 31) << 5) | (x & 31);
    }

    public int get(int x, int z) {
        return this.heights[column(x, z)];
    }

    /** Raises each column to the highest counted cell of this section. */
    public void onSectionGenerated(int sectionY, @Nonnull BlockSection section, @Nonnull HeightmapColumn.GetOpacity getOpacity) {
        for (int x = 0; x < 32; x++) {
            for (int z = 0; z < 32; z++) {
                for (int y = 31; y >= 0; y--) {
                    if (getOpacity.isSolid(section, x, y, z)) {
                        int worldY = (sectionY << 5) + y;
                        int i = column(x, z);
                        if (worldY > this.heights[i]) this.heights[i] = worldY;
                        break;
                    }
                }
            }
        }
    }

    /**
     * The block at (x, y, z) of this section changed. A counted block above the height raises it; the top block
     * turning uncounted makes the column scan down through the sections that the accessor gives. The block's
     * opacity is not consulted: the stand-in counts every non-air block (getOpacity decides).
     */
    public <T> void onBlockChanged(T context, @Nonnull SectionAccessor<T> sections, int chunkX, int sectionY, int chunkZ,
                                   @Nonnull BlockSection section, @Nonnull HeightmapColumn.GetOpacity getOpacity,
                                   int x, int y, int z, int opacity) {
        int i = column(x, z);
        int worldY = (sectionY << 5) + (y & 31);
        if (getOpacity.isSolid(section, x, y, z)) {
            if (worldY > this.heights[i]) this.heights[i] = worldY;
            return;
        }
        if (worldY < this.heights[i]) return;
        for (int yy = worldY - 1; yy >= 0; yy--) {
            BlockSection s = (yy >> 5) == sectionY ? section : sections.get(context, chunkX, yy >> 5, chunkZ);
            if (s != null && getOpacity.isSolid(s, x, yy, z)) {
                this.heights[i] = yy;
                return;
            }
        }
        this.heights[i] = Integer.MIN_VALUE;
    }

    @Nonnull
    LegacyHeightmap copy() {
        LegacyHeightmap copy = new LegacyHeightmap();
        System.arraycopy(this.heights, 0, copy.heights, 0, this.heights.length);
        return copy;
    }
}
