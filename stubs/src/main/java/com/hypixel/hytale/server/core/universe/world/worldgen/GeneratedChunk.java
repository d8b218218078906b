// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.universe.world.worldgen;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.ChunkColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.HeightmapColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.EntitySection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.EnvironmentSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/** What a generator returns for a chunk column: its blocks, its entities and the holders of its sections. */
public class GeneratedChunk {
    private final GeneratedBlockChunk blocks;
    private final GeneratedEntityChunk entities;
    private final Holder<ChunkStore>[] sections;

    public GeneratedChunk(@Nonnull GeneratedBlockChunk blocks, @Nonnull GeneratedEntityChunk entities, @Nonnull Holder<ChunkStore>[] sections) {
        this.blocks = blocks;
        this.entities = entities;
        this.sections = sections;
    }

    /** One empty holder per section of a column, bottom to top. */
    @Nonnull
    @SuppressWarnings("unchecked")
    public static Holder<ChunkStore>[] makeSections() {
        Holder<ChunkStore>[] sections = new Holder[ChunkColumn.SECTIONS];
        for (int i = 0; i < sections.length; i++) sections[i] = ChunkStore.REGISTRY.newHolder();
        return sections;
    }

    /** The chunk column holder: WorldChunk, HeightmapColumn and ChunkColumn, whose section holders get the blocks, environment and entities. */
    @Nonnull
    public Holder<ChunkStore> toHolder(@Nonnull World world) {
        int cx = this.blocks.getX();
        int cz = this.blocks.getZ();
        HeightmapColumn heightmap = new HeightmapColumn();
        for (int y = 0; y < this.sections.length; y++) {
            Holder<ChunkStore> section = this.sections[y];
            BlockSection blockSection = this.blocks.getSection(y);
            section.putComponent(ChunkSection.getComponentType(), new ChunkSection(cx, y, cz));
            section.putComponent(BlockSection.getComponentType(), blockSection);
            section.putComponent(EnvironmentSection.getComponentType(), this.blocks.getEnvironment().clone());
            heightmap.onSectionGenerated(y, blockSection);
        }
        for (Holder<EntityStore> entity : this.entities.getEntities()) {
            TransformComponent transform = entity.getComponent(TransformComponent.getComponentType());
            int sectionY = transform == null ? 0 : ChunkUtil.chunkCoordinate(transform.getPosition().y);
            Holder<ChunkStore> section = this.sections[Math.max(0, Math.min(this.sections.length - 1, sectionY))];
            section.ensureAndGetComponent(EntitySection.getComponentType()).addEntityHolder(entity);
        }
        Holder<ChunkStore> holder = ChunkStore.REGISTRY.newHolder();
        holder.putComponent(WorldChunk.getComponentType(), new WorldChunk(cx, cz));
        holder.putComponent(HeightmapColumn.getComponentType(), heightmap);
        holder.putComponent(ChunkColumn.getComponentType(), new ChunkColumn(this.sections));
        return holder;
    }
}
