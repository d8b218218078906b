// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The block entities (component holders) of a section, by block index. */
public class BlockComponentSection implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, BlockComponentSection> TYPE = ChunkStore.REGISTRY.registerComponent(BlockComponentSection.class, BlockComponentSection::new);

    private final Map<Integer, Holder<ChunkStore>> holders = new HashMap<>();

    public static ComponentType<ChunkStore, BlockComponentSection> getComponentType() {
        return TYPE;
    }

    public void storeBlockHolder(int blockIndex, @Nonnull Holder<ChunkStore> holder) {
        this.holders.put(blockIndex, holder);
    }

    @Nullable
    public Holder<ChunkStore> removeBlockHolder(int blockIndex) {
        return this.holders.remove(blockIndex);
    }

    @Nullable
    public Holder<ChunkStore> getBlockHolder(int blockIndex) {
        return this.holders.get(blockIndex);
    }

    @Override
    public BlockComponentSection clone() {
        BlockComponentSection copy = new BlockComponentSection();
        this.holders.forEach((i, h) -> copy.holders.put(i, h.clone()));
        return copy;
    }
}
