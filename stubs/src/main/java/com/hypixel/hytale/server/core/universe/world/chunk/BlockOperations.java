// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.block.BlockEntity;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.HeightmapColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;

/**
 * Block writes. Settings bits that the stand-in honours: 2 keeps the cell's block entity as it is, 512 leaves the
 * heightmap alone; the others (particles, neighbour updates) concern what a client would show and change nothing here.
 */
public final class BlockOperations {
    public static final int SKIP_BLOCK_ENTITY = 2;
    public static final int SKIP_HEIGHTMAP = 512;

    private BlockOperations() {
    }

    /** A write into a section that is not stored yet (pre-load); returns whether the cell changed. */
    public static boolean setBlockPreLoad(@Nonnull ChunkSection chunkSection, @Nonnull BlockSection blockSection, int x, int y, int z,
                                          int id, int rotation, int filler) {
        return blockSection.set(x, y, z, id, rotation, filler);
    }

    /** A write into a stored section (world coordinates); returns whether the cell changed. */
    public static boolean setBlock(@Nonnull ChunkStore chunkStore, @Nonnull Ref<ChunkStore> sectionRef, int x, int y, int z, int id,
                                   @Nonnull BlockType blockType, int rotation, int filler, int settings) {
        Store<ChunkStore> store = chunkStore.getStore();
        BlockSection blocks = store.ensureAndGetComponent(sectionRef, BlockSection.getComponentType());
        if (!blocks.set(x, y, z, id, rotation, filler)) return false;
        ChunkSection section = store.getComponent(sectionRef, ChunkSection.getComponentType());
        Ref<ChunkStore> chunkRef = section != null ? section.getChunk() : null;
        if (chunkRef != null && chunkRef.isValid()) {
            WorldChunk chunk = store.getComponent(chunkRef, WorldChunk.getComponentType());
            if (chunk != null) chunk.markNeedsSaving();
            HeightmapColumn heightmap = (settings & SKIP_HEIGHTMAP) == 0 ? store.getComponent(chunkRef, HeightmapColumn.getComponentType()) : null;
            if (heightmap != null) {
                heightmap.getHeightmap().onBlockChanged(chunkStore, (cs, cx, sy, cz) -> {
                    Ref<ChunkStore> ref = cs.getChunkSectionReference(cx, sy, cz);
                    return ref == null || !ref.isValid() ? null : cs.getStore().getComponent(ref, BlockSection.getComponentType());
                }, section.getX(), section.getY(), section.getZ(), blocks, HeightmapColumn.GetOpacity.FROM_SECTION, x, y, z, blockType.getOpacity());
            }
        }
        if ((settings & SKIP_BLOCK_ENTITY) == 0) {
            Holder<ChunkStore> blockEntity = filler == 0 ? blockType.getBlockEntity() : null;
            BlockComponentSection components = store.ensureAndGetComponent(sectionRef, BlockComponentSection.getComponentType());
            BlockEntity.setBlockEntity(store, sectionRef, components, x, y, z, blockType, rotation, blockEntity != null ? blockEntity.clone() : null);
        }
        return true;
    }

    /**
     * Turns the block at (x, y, z) into the state variant of blockType's family, keeping rotation, filler and block
     * entity. Unless forced, only a block of that family is changed. Nothing happens when the family has no such state.
     */
    public static void setBlockInteractionState(@Nonnull ChunkStore chunkStore, @Nonnull Ref<ChunkStore> sectionRef, int x, int y, int z,
                                                @Nonnull BlockType blockType, @Nonnull String state, boolean force) {
        String stateKey = blockType.getBlockKeyForState(state);
        if (stateKey == null) return;
        BlockSection blocks = chunkStore.getStore().getComponent(sectionRef, BlockSection.getComponentType());
        if (blocks == null) return;
        BlockType current = BlockType.getAssetMap().getAsset(blocks.get(x, y, z));
        if (!force && (current == null || !stateKey.equals(current.getBlockKeyForState(state)))) return;
        int stateId = BlockType.getAssetMap().getIndex(stateKey);
        setBlock(chunkStore, sectionRef, x, y, z, stateId, BlockType.getAssetMap().getAsset(stateId), blocks.getRotationIndex(x, y, z),
                blocks.getFiller(x, y, z), SKIP_BLOCK_ENTITY);
    }
}
