// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.universe.world.worldgen.provider;

import com.hypixel.hytale.builtin.hytalegenerator.plugin.HandleProvider;
import com.hypixel.hytale.codec.lookup.CodecMapCodec;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;

import javax.annotation.Nonnull;

/** A world config's generator choice ({"Type": id, ...}); the host registers its own generator as "HytaleGenerator". */
public interface IWorldGenProvider {
    CodecMapCodec<IWorldGenProvider> CODEC = new CodecMapCodec<IWorldGenProvider>()
            .register(HandleProvider.ID, HandleProvider.class, HandleProvider.CODEC);

    @Nonnull
    IWorldGen getGenerator();
}
