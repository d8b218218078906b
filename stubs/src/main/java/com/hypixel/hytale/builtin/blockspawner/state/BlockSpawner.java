// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.builtin.blockspawner.state;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nullable;

/** Block entity component naming the block spawner asset that decides what this block becomes. */
public class BlockSpawner implements Component<ChunkStore> {
    public static final BuilderCodec<BlockSpawner> CODEC = BuilderCodec.builder(BlockSpawner.class, () -> new BlockSpawner(null))
            .addField(new KeyedCodec<>("BlockSpawnerId", Codec.STRING), (o, v) -> o.blockSpawnerId = v, o -> o.blockSpawnerId)
            .build();
    private static final ComponentType<ChunkStore, BlockSpawner> TYPE = ChunkStore.REGISTRY.registerComponent(BlockSpawner.class, "BlockSpawner", CODEC);

    @Nullable
    private String blockSpawnerId;

    public BlockSpawner(@Nullable String blockSpawnerId) {
        this.blockSpawnerId = blockSpawnerId;
    }

    public static ComponentType<ChunkStore, BlockSpawner> getComponentType() {
        return TYPE;
    }

    @Nullable
    public String getBlockSpawnerId() {
        return this.blockSpawnerId;
    }

    @Override
    public BlockSpawner clone() {
        return new BlockSpawner(this.blockSpawnerId);
    }
}
