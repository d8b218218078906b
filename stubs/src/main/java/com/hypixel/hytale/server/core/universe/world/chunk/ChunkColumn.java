// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nullable;

/** The section holders of a chunk column (bottom to top) until the chunk is stored; the ChunkStore keeps the sections then. */
public class ChunkColumn implements Component<ChunkStore> {
    public static final int SECTIONS = 10;
    private static final ComponentType<ChunkStore, ChunkColumn> TYPE = ChunkStore.REGISTRY.registerComponent(ChunkColumn.class, ChunkColumn::new);

    @Nullable
    private Holder<ChunkStore>[] sectionHolders;

    public ChunkColumn() {
    }

    public ChunkColumn(@Nullable Holder<ChunkStore>[] sectionHolders) {
        this.sectionHolders = sectionHolders;
    }

    public static ComponentType<ChunkStore, ChunkColumn> getComponentType() {
        return TYPE;
    }

    @Nullable
    public Holder<ChunkStore>[] getSectionHolders() {
        return this.sectionHolders;
    }

    /** Hands the section holders over (to be stored) and forgets them. */
    @Nullable
    public Holder<ChunkStore>[] takeSectionHolders() {
        Holder<ChunkStore>[] out = this.sectionHolders;
        this.sectionHolders = null;
        return out;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ChunkColumn clone() {
        Holder<ChunkStore>[] holders = null;
        if (this.sectionHolders != null) {
            holders = new Holder[this.sectionHolders.length];
            for (int i = 0; i < holders.length; i++) holders[i] = this.sectionHolders[i] == null ? null : this.sectionHolders[i].clone();
        }
        return new ChunkColumn(holders);
    }
}
