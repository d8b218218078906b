// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.block;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Block entities: the component holder that a block cell carries in its section. */
public final class BlockEntity {
    private BlockEntity() {
    }

    /** Replaces the block entity of the cell (world coordinates) with the holder, or removes it when the holder is null. */
    public static void setBlockEntity(@Nonnull Store<ChunkStore> store, @Nonnull Ref<ChunkStore> sectionRef, @Nonnull BlockComponentSection section,
                                      int x, int y, int z, @Nonnull BlockType blockType, int rotation, @Nullable Holder<ChunkStore> blockEntity) {
        int index = ChunkUtil.indexBlock(x, y, z);
        section.removeBlockHolder(index);
        if (blockEntity != null) section.storeBlockHolder(index, blockEntity);
    }
}
