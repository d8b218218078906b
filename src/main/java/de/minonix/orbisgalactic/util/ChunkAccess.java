/*
 * Gives one read and write interface over a single chunk in two modes, chosen by whether a preload
 * holder is present. In loaded mode every lookup resolves live references through the world's
 * chunk store and reads components with concurrent access. In preload mode, reads and writes go
 * straight to the components of the section holders inside the pre-load event's chunk holder, and
 * reference getters return null. Almost every public method branches on that holder, so a caller
 * can use the same calls during chunk pre-load processing and on a loaded chunk.
 */
package de.minonix.orbisgalactic.util;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.block.BlockEntity;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockOperations;
import com.hypixel.hytale.server.core.universe.world.chunk.ChunkColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.HeightmapColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.LegacyHeightmap;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.EnvironmentSection;
import com.hypixel.hytale.server.core.universe.world.events.ChunkPreLoadProcessEvent;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class ChunkAccess {

    private final World world;
    private final WorldChunk chunk;
    /**
     * Non-null only for instances built by forPreLoad, and final, so the mode of an instance never
     * changes; every branch below tests this field to pick the store path or the holder path.
     */
    private final Holder<ChunkStore> preloadHolder;

    private ChunkAccess(@Nonnull World world,
                        @Nonnull WorldChunk chunk,
                        @Nullable Holder<ChunkStore> preloadHolder) {
        this.world = world;
        this.chunk = chunk;
        this.preloadHolder = preloadHolder;
    }

    @Nullable
    public static ChunkAccess getLoaded(@Nonnull World world, long chunkIndex) {
        ChunkStore chunkStore = world.getChunkStore();
        Ref<ChunkStore> chunkRef = chunkStore.getChunkReference(chunkIndex);
        if (chunkRef == null || !chunkRef.isValid()) {
            return null;
        }

        WorldChunk worldChunk = chunkStore.getStore().getComponentConcurrent(chunkRef, WorldChunk.getComponentType());
        return worldChunk != null ? new ChunkAccess(world, worldChunk, null) : null;
    }

    @Nonnull
    public static ChunkAccess forPreLoad(@Nonnull ChunkPreLoadProcessEvent event) {
        ChunkAccess access = new ChunkAccess(event.getWorld(), event.getChunk(), event.getHolder());
        if (event.isNewlyGenerated()) {
            access.initializePreloadHeightmap();
        }
        return access;
    }

    /**
     * Only called from forPreLoad, where preloadHolder is non-null. It returns without change if
     * the holder lacks a heightmap or column component, then feeds each section that has block
     * data to the heightmap, passing the array position as the section index and skipping null
     * holders and sections without a BlockSection.
     */
    private void initializePreloadHeightmap() {
        HeightmapColumn heightmapColumn = preloadHolder.getComponent(HeightmapColumn.getComponentType());
        ChunkColumn chunkColumn = preloadHolder.getComponent(ChunkColumn.getComponentType());
        if (heightmapColumn == null || chunkColumn == null) {
            return;
        }

        Holder<ChunkStore>[] sectionHolders = chunkColumn.getSectionHolders();
        if (sectionHolders == null) {
            return;
        }

        for (int y = 0; y < sectionHolders.length; y++) {
            Holder<ChunkStore> sectionHolder = sectionHolders[y];
            if (sectionHolder == null) {
                continue;
            }

            BlockSection blockSection = sectionHolder.getComponent(BlockSection.getComponentType());
            if (blockSection != null) {
                heightmapColumn.onSectionGenerated(y, blockSection);
            }
        }
    }

    public World getWorld() {
        return this.world;
    }

    public int getX() {
        return this.chunk.getX();
    }

    public int getZ() {
        return this.chunk.getZ();
    }

    public long getIndex() {
        return this.chunk.getIndex();
    }

    @Nullable
    public Ref<ChunkStore> getReference() {
        if (this.preloadHolder != null) {
            return null;
        }

        Ref<ChunkStore> chunkRef = this.world.getChunkStore().getChunkReference(this.getIndex());
        return chunkRef != null && chunkRef.isValid() ? chunkRef : null;
    }

    @Nullable
    public Holder<ChunkStore> getPreloadSectionHolder(int y) {
        if (this.preloadHolder == null) {
            return null;
        }

        ChunkColumn chunkColumn = this.preloadHolder.getComponent(ChunkColumn.getComponentType());
        if (chunkColumn == null) {
            return null;
        }

        Holder<ChunkStore>[] sectionHolders = chunkColumn.getSectionHolders();
        int sectionIndex = ChunkUtil.chunkCoordinate(y);
        if (sectionHolders == null || sectionIndex < 0 || sectionIndex >= sectionHolders.length) {
            return null;
        }

        return sectionHolders[sectionIndex];
    }

    @Nullable
    public Ref<ChunkStore> getSectionReferenceAtBlockY(int y) {
        if (this.preloadHolder != null) {
            return null;
        }

        Ref<ChunkStore> sectionRef = this.world.getChunkStore().getChunkSectionReference(
                this.getX(),
                ChunkUtil.chunkCoordinate(y),
                this.getZ()
        );
        return sectionRef != null && sectionRef.isValid() ? sectionRef : null;
    }

    @Nullable
    private <T extends Component<ChunkStore>> T getSectionComponent(int y, ComponentType<ChunkStore, T> componentType) {
        if (this.preloadHolder != null) {
            Holder<ChunkStore> sectionHolder = this.getPreloadSectionHolder(y);
            return sectionHolder != null ? sectionHolder.getComponent(componentType) : null;
        }

        Ref<ChunkStore> sectionRef = this.getSectionReferenceAtBlockY(y);
        return sectionRef != null
                ? this.world.getChunkStore().getStore().getComponentConcurrent(sectionRef, componentType)
                : null;
    }

    @Nullable
    public BlockSection getBlockSectionAtBlockY(int y) {
        return this.getSectionComponent(y, BlockSection.getComponentType());
    }

    public int getBlock(int x, int y, int z) {
        // Reports id 0 when no block section exists at that height, so missing sections read the
        // same as an id-0 block.
        BlockSection blockSection = this.getBlockSectionAtBlockY(y);
        return blockSection != null ? blockSection.get(x, y, z) : 0;
    }

    @Nonnull
    public BlockType getBlockType(int x, int y, int z) {
        // An id with no registered asset, including the 0 fallback when it has none, resolves to
        // BlockType.EMPTY, so this never returns null.
        BlockType blockType = BlockType.getAssetMap().getAsset(this.getBlock(x, y, z));
        return blockType != null ? blockType : BlockType.EMPTY;
    }

    public int getRotationIndex(int x, int y, int z) {
        BlockSection blockSection = this.getBlockSectionAtBlockY(y);
        return blockSection != null ? blockSection.getRotationIndex(x, y, z) : 0;
    }

    /**
     * Returns -1 when there is no heightmap, including a preload holder without one or a loaded
     * chunk whose reference is gone, and also when the heightmap itself reports Integer.MIN_VALUE.
     */
    public int getHeight(int x, int z) {
        HeightmapColumn heightmap;
        if (this.preloadHolder != null) {
            heightmap = this.preloadHolder.getComponent(HeightmapColumn.getComponentType());
        } else {
            Ref<ChunkStore> chunkRef = this.getReference();
            heightmap = chunkRef != null
                    ? this.world.getChunkStore().getStore().getComponentConcurrent(chunkRef, HeightmapColumn.getComponentType())
                    : null;
        }

        int height = heightmap != null ? heightmap.getHeight(x, z) : Integer.MIN_VALUE;
        return height == Integer.MIN_VALUE ? -1 : height;
    }

    public int getEnvironment(int x, int y, int z) {
        // Falls back to 0 when the section or its EnvironmentSection is absent.
        EnvironmentSection environmentSection = this.getSectionComponent(y, EnvironmentSection.getComponentType());
        return environmentSection != null ? environmentSection.get(x, y, z) : 0;
    }

    public boolean setBlock(int x, int y, int z, int id, @Nonnull BlockType blockType, int rotation, int filler, int settings) {
        // Loaded mode hands all work, including the settings flags, to BlockOperations.setBlock
        // and fails only if no valid section reference exists. The preload branch below does the
        // same steps on holder components itself.
        if (this.preloadHolder == null) {
            Ref<ChunkStore> sectionRef = this.getSectionReferenceAtBlockY(y);
            return sectionRef != null && BlockOperations.setBlock(
                    this.world.getChunkStore(),
                    sectionRef,
                    x,
                    y,
                    z,
                    id,
                    blockType,
                    rotation,
                    filler,
                    settings
            );
        }

        Holder<ChunkStore> sectionHolder = this.getPreloadSectionHolder(y);
        if (sectionHolder == null) {
            return false;
        }

        // A section holder without a ChunkSection cannot take a block; the BlockSection, by
        // contrast, is created on demand.
        ChunkSection chunkSection = sectionHolder.getComponent(ChunkSection.getComponentType());
        if (chunkSection == null) {
            return false;
        }

        BlockSection blockSection = sectionHolder.ensureAndGetComponent(BlockSection.getComponentType());
        boolean changed = BlockOperations.setBlockPreLoad(chunkSection, blockSection, x, y, z, id, rotation, filler);
        // When setBlockPreLoad reports no change, the method returns early: the chunk is not
        // marked for saving and the heightmap and block entity are left alone.
        if (!changed) {
            return false;
        }

        this.chunk.markNeedsSaving();

        // Settings bit 512 skips the heightmap update
        if ((settings & 512) == 0) {
            HeightmapColumn heightmap = this.preloadHolder.getComponent(HeightmapColumn.getComponentType());
            if (heightmap != null) {
                int sectionIndex = ChunkUtil.chunkCoordinate(y);
                // A legacy heightmap gets an incremental per-block update; its section lookup
                // callback receives a section coordinate cy, which minBlock turns back into a
                // block Y so getBlockSectionAtBlockY can be reused. Other heightmap kinds
                // recompute from the whole section instead.
                if (heightmap.getHeightmap() instanceof LegacyHeightmap legacy) {
                    legacy.onBlockChanged(
                            this,
                            (access, cx, cy, cz) -> access.getBlockSectionAtBlockY(ChunkUtil.minBlock(cy)),
                            this.getX(),
                            sectionIndex,
                            this.getZ(),
                            blockSection,
                            HeightmapColumn.GetOpacity.FROM_SECTION,
                            x,
                            y,
                            z,
                            blockType.getOpacity()
                    );
                } else {
                    heightmap.onSectionGenerated(sectionIndex, blockSection);
                }
            }
        }

        // Settings bit 2 skips placing the block entity
        if ((settings & 2) == 0) {
            // Only the main block (filler 0) gets the block type's entity template; filler
            // positions get null, which clears any entity stored there. The template is cloned so
            // each placed block owns a separate holder.
            Holder<ChunkStore> blockEntity = filler == 0 ? blockType.getBlockEntity() : null;
            this.setState(x, y, z, blockType, rotation, blockEntity != null ? blockEntity.clone() : null);
        }

        return true;
    }

    /**
     * Resolves the asset index from the type's id and fails on a negative index; filler 0 and
     * settings 0 mean both the heightmap update and block entity placement run.
     */
    public boolean setBlock(int x, int y, int z, @Nonnull BlockType blockType, int rotation) {
        int blockId = BlockType.getAssetMap().getIndex(blockType.getId());
        return blockId >= 0 && this.setBlock(x, y, z, blockId, blockType, rotation, 0, 0);
    }

    public void setState(int x, int y, int z, @Nonnull BlockType blockType, int rotation, @Nullable Holder<ChunkStore> blockEntity) {
        // In preload mode any holder stored at the block index is removed first, so a null
        // blockEntity clears the position and a non-null one replaces it.
        if (this.preloadHolder != null) {
            Holder<ChunkStore> sectionHolder = this.getPreloadSectionHolder(y);
            if (sectionHolder == null) {
                return;
            }

            BlockComponentSection blockComponentSection = sectionHolder.ensureAndGetComponent(BlockComponentSection.getComponentType());
            int blockIndex = ChunkUtil.indexBlock(x, y, z);
            blockComponentSection.removeBlockHolder(blockIndex);
            if (blockEntity != null) {
                blockComponentSection.storeBlockHolder(blockIndex, blockEntity);
            }
            return;
        }

        ChunkStore chunkStore = this.world.getChunkStore();
        Ref<ChunkStore> sectionRef = this.getSectionReferenceAtBlockY(y);
        if (sectionRef == null) {
            return;
        }

        // Loaded mode makes sure the section has a BlockComponentSection before
        // BlockEntity.setBlockEntity writes the entity into it.
        BlockComponentSection blockComponentSection = chunkStore.getStore().ensureAndGetComponent(
                sectionRef,
                BlockComponentSection.getComponentType()
        );
        BlockEntity.setBlockEntity(
                chunkStore.getStore(),
                sectionRef,
                blockComponentSection,
                x,
                y,
                z,
                blockType,
                rotation,
                blockEntity
        );
    }

    public void setBlockInteractionState(int x, int y, int z, @Nonnull BlockType blockType, @Nonnull String state, boolean force) {
        // Works only in loaded mode: in preload mode the section reference is always null, so the
        // call does nothing.
        Ref<ChunkStore> sectionRef = this.getSectionReferenceAtBlockY(y);
        if (sectionRef != null) {
            BlockOperations.setBlockInteractionState(this.world.getChunkStore(), sectionRef, x, y, z, blockType, state, force);
        }
    }
}
