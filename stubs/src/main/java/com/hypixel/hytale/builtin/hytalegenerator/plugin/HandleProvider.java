// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.builtin.hytalegenerator.plugin;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;
import com.hypixel.hytale.server.core.universe.world.worldgen.provider.IWorldGenProvider;
import com.hypixel.hytale.server.worldgen.chunk.ChunkGenerator;

import javax.annotation.Nonnull;

/** The host's own generator ("HytaleGenerator"): the stand-in's plain ChunkGenerator, shaped by the named world structure. */
public class HandleProvider implements IWorldGenProvider {
    public static final String ID = "HytaleGenerator";
    public static final String DEFAULT_WORLD_STRUCTURE = "Default";
    public static final BuilderCodec<HandleProvider> CODEC = BuilderCodec.builder(HandleProvider.class, HandleProvider::new)
            .documentation("The host's world generator, by world structure name.")
            .addField(new KeyedCodec<>("WorldStructure", Codec.STRING), (o, v) -> o.worldStructureName = v, o -> o.worldStructureName)
            .build();

    @Nonnull
    private String worldStructureName = DEFAULT_WORLD_STRUCTURE;

    @Nonnull
    public String getWorldStructureName() {
        return this.worldStructureName;
    }

    public void setWorldStructureName(@Nonnull String worldStructureName) {
        this.worldStructureName = worldStructureName;
    }

    @Nonnull
    @Override
    public IWorldGen getGenerator() {
        return new ChunkGenerator(this.worldStructureName);
    }
}
