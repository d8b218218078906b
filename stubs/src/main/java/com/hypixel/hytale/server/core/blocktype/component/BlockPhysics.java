// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.blocktype.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;

/** The support value of each block of a section (how the block is held up), 0 where none was set. */
public class BlockPhysics implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, BlockPhysics> TYPE = ChunkStore.REGISTRY.registerComponent(BlockPhysics.class, BlockPhysics::new);

    private final int[] support = new int[32 * 32 * 32];

    public static ComponentType<ChunkStore, BlockPhysics> getComponentType() {
        return TYPE;
    }

    public int getSupportValue(int x, int y, int z) {
        return this.support[ChunkUtil.indexBlock(x, y, z)];
    }

    /** On a section holder (pre-load). */
    public static void setSupportValue(@Nonnull Holder<ChunkStore> section, int x, int y, int z, int value) {
        section.ensureAndGetComponent(TYPE).support[ChunkUtil.indexBlock(x, y, z)] = value;
    }

    /** On a stored section. */
    public static void setSupportValue(@Nonnull Store<ChunkStore> store, @Nonnull Ref<ChunkStore> section, int x, int y, int z, int value) {
        store.ensureAndGetComponent(section, TYPE).support[ChunkUtil.indexBlock(x, y, z)] = value;
    }

    @Override
    public BlockPhysics clone() {
        BlockPhysics copy = new BlockPhysics();
        System.arraycopy(this.support, 0, copy.support, 0, this.support.length);
        return copy;
    }
}
