// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.prefab.selection.buffer.impl;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.prefab.selection.buffer.PrefabBufferCall;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A loaded prefab: blocks, entities and child prefabs in prefab coordinates, turned by the call's rotation. */
public interface IPrefabBuffer {
    @FunctionalInterface
    interface ColumnPredicate<T> {
        /** Whether to visit the blocks of column (x, z), which holds that many blocks. */
        boolean test(int x, int z, int blocks, T call);
    }

    @FunctionalInterface
    interface BlockConsumer<T> {
        void accept(int x, int y, int z, int blockId, @Nullable Holder<ChunkStore> holder, int supportValue, int rotation, int filler,
                    T call, int fluidId, int fluidLevel);
    }

    @FunctionalInterface
    interface EntityConsumer<T> {
        void accept(int x, int z, @Nullable Holder<EntityStore>[] entityHolders, T call);
    }

    @FunctionalInterface
    interface ChildConsumer<T> {
        void accept(int x, int y, int z, @Nonnull String prefabPath, T call);
    }

    /** Visits, column by column, the blocks (where the predicate agrees), then the entities of each column, then the children. */
    <T extends PrefabBufferCall> void forEach(@Nonnull ColumnPredicate<T> columnPredicate, @Nonnull BlockConsumer<T> blockConsumer,
                                              @Nullable EntityConsumer<T> entityConsumer, @Nullable ChildConsumer<T> childConsumer, @Nonnull T call);
}
