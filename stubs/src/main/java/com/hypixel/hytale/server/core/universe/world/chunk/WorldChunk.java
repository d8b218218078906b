// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/** A chunk column's place: chunk x and z, their index, and whether it changed since it was saved. */
public class WorldChunk implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, WorldChunk> TYPE = ChunkStore.REGISTRY.registerComponent(WorldChunk.class, WorldChunk::new);

    private int x;
    private int z;
    private volatile boolean needsSaving;

    public WorldChunk() {
    }

    public WorldChunk(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public static ComponentType<ChunkStore, WorldChunk> getComponentType() {
        return TYPE;
    }

    public int getX() {
        return this.x;
    }

    public int getZ() {
        return this.z;
    }

    public long getIndex() {
        return ChunkUtil.indexChunk(this.x, this.z);
    }

    public void markNeedsSaving() {
        this.needsSaving = true;
    }

    public boolean needsSaving() {
        return this.needsSaving;
    }

    @Override
    public WorldChunk clone() {
        WorldChunk copy = new WorldChunk(this.x, this.z);
        copy.needsSaving = this.needsSaving;
        return copy;
    }
}
