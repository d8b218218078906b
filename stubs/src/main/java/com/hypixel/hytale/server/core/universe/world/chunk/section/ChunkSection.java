// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nullable;

/** Where a section lies: chunk x, section y, chunk z, and (once stored) the reference of its chunk column. */
public class ChunkSection implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, ChunkSection> TYPE = ChunkStore.REGISTRY.registerComponent(ChunkSection.class, ChunkSection::new);

    private int x;
    private int y;
    private int z;
    @Nullable
    private Ref<ChunkStore> chunk;

    public ChunkSection() {
    }

    public ChunkSection(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static ComponentType<ChunkStore, ChunkSection> getComponentType() {
        return TYPE;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public int getZ() {
        return this.z;
    }

    @Nullable
    public Ref<ChunkStore> getChunk() {
        return this.chunk;
    }

    public void setChunk(@Nullable Ref<ChunkStore> chunk) {
        this.chunk = chunk;
    }

    @Override
    public ChunkSection clone() {
        ChunkSection copy = new ChunkSection(this.x, this.y, this.z);
        copy.chunk = this.chunk;
        return copy;
    }
}
