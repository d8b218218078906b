// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.universe.world.chunk.heightmap;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;

/** The heightmap of a chunk column: per (x, z) the highest y holding a non-air block, Integer.MIN_VALUE if none. */
public class HeightmapColumn implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, HeightmapColumn> TYPE = ChunkStore.REGISTRY.registerComponent(HeightmapColumn.class, HeightmapColumn::new);

    /** Whether a cell counts for the heightmap. */
    @FunctionalInterface
    public interface GetOpacity {
        /** Reads the cell's block from the section: any non-air block counts. */
        GetOpacity FROM_SECTION = (section, x, y, z) -> section.get(x, y, z) != 0;

        boolean isSolid(@Nonnull BlockSection section, int x, int y, int z);
    }

    private final LegacyHeightmap heightmap;

    public HeightmapColumn() {
        this(new LegacyHeightmap());
    }

    private HeightmapColumn(@Nonnull LegacyHeightmap heightmap) {
        this.heightmap = heightmap;
    }

    public static ComponentType<ChunkStore, HeightmapColumn> getComponentType() {
        return TYPE;
    }

    @Nonnull
    public LegacyHeightmap getHeightmap() {
        return this.heightmap;
    }

    /** x and z may be world or local coordinates. */
    public int getHeight(int x, int z) {
        return this.heightmap.get(x, z);
    }

    public void onSectionGenerated(int sectionY, @Nonnull BlockSection section) {
        this.heightmap.onSectionGenerated(sectionY, section, GetOpacity.FROM_SECTION);
    }

    @Override
    public HeightmapColumn clone() {
        return new HeightmapColumn(this.heightmap.copy());
    }
}
