// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.universe.world.worldgen;

import com.hypixel.hytale.server.core.universe.world.chunk.ChunkColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.EnvironmentSection;

import javax.annotation.Nonnull;

/** The blocks a generator made for one chunk column (local x, z in 0..31, y in 0..319), and its environment per column. */
public class GeneratedBlockChunk {
    private final long index;
    private final int x;
    private final int z;
    private final BlockSection[] sections = new BlockSection[ChunkColumn.SECTIONS];
    private final EnvironmentSection environment = new EnvironmentSection();

    public GeneratedBlockChunk(long index, int x, int z) {
        this.index = index;
        this.x = x;
        this.z = z;
        for (int i = 0; i < this.sections.length; i++) this.sections[i] = new BlockSection();
    }

    public int getX() {
        return this.x;
    }

    public int getZ() {
        return this.z;
    }

    private static void check(int x, int z) {
        if (x < 0 || x > 31 || z < 0 || z > 31) throw new IndexOutOfBoundsException("block outside the chunk: " + x + ", " + z);
    }

    /** Air (0) above and below the world. */
    public int getBlock(int x, int y, int z) {
        check(x, z);
        return y < 0 || y >= 32 * ChunkColumn.SECTIONS ? 0 : this.sections[y >> 5].get(x, y, z);
    }

    /** A y above or below the world holds nothing and is skipped. */
    public void setBlock(int x, int y, int z, int id, int rotation, int filler) {
        check(x, z);
        if (y >= 0 && y < 32 * ChunkColumn.SECTIONS) this.sections[y >> 5].set(x, y, z, id, rotation, filler);
    }

    public void setEnvironmentColumn(int x, int z, int environment) {
        check(x, z);
        this.environment.set(x, z, environment);
    }

    @Nonnull
    public BlockSection getSection(int sectionY) {
        return this.sections[sectionY];
    }

    @Nonnull
    public EnvironmentSection getEnvironment() {
        return this.environment;
    }
}
