// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;

/** The 32x32x32 cells of one chunk section: block id, rotation index and filler per cell (coordinates are masked to the section). */
public class BlockSection implements Component<ChunkStore> {
    public static final int SIZE = 32 * 32 * 32;
    private static final ComponentType<ChunkStore, BlockSection> TYPE = ChunkStore.REGISTRY.registerComponent(BlockSection.class, BlockSection::new);

    // Allocated on the first non-empty write; an unallocated section is all air.
    private int[] ids;
    private byte[] rotations;
    private int[] fillers;

    public static ComponentType<ChunkStore, BlockSection> getComponentType() {
        return TYPE;
    }

    private static int index(int x, int y, int z) {
        return ChunkUtil.indexBlock(x & 31, y & 31, z & 31);
    }

    public int get(int x, int y, int z) {
        return this.get(index(x, y, z));
    }

    public int get(int index) {
        return this.ids == null ? 0 : this.ids[index];
    }

    public int getRotationIndex(int x, int y, int z) {
        return this.rotations == null ? 0 : this.rotations[index(x, y, z)];
    }

    @Nonnull
    public RotationTuple getRotation(int index) {
        return RotationTuple.get(this.rotations == null ? 0 : this.rotations[index]);
    }

    public int getFiller(int x, int y, int z) {
        return this.fillers == null ? 0 : this.fillers[index(x, y, z)];
    }

    public boolean contains(int id) {
        if (this.ids == null) return id == 0;
        for (int v : this.ids) if (v == id) return true;
        return false;
    }

    /** Returns whether the cell changed; a negative (unknown) block id is refused. */
    public boolean set(int x, int y, int z, int id, int rotation, int filler) {
        if (id < 0) throw new IllegalArgumentException("No block type has id " + id);
        int i = index(x, y, z);
        if (this.get(i) == id && (this.rotations == null ? 0 : this.rotations[i]) == rotation && (this.fillers == null ? 0 : this.fillers[i]) == filler) {
            return false;
        }
        if (this.ids == null) {
            this.ids = new int[SIZE];
            this.rotations = new byte[SIZE];
            this.fillers = new int[SIZE];
        }
        this.ids[i] = id;
        this.rotations[i] = (byte) rotation;
        this.fillers[i] = filler;
        return true;
    }

    @Override
    public BlockSection clone() {
        BlockSection copy = new BlockSection();
        if (this.ids != null) {
            copy.ids = this.ids.clone();
            copy.rotations = this.rotations.clone();
            copy.fillers = this.fillers.clone();
        }
        return copy;
    }
}
