// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.universe.world.events;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;

/** Fired on the server's event bus when a chunk column is ready and not yet stored: listeners may still change its holder. */
public class ChunkPreLoadProcessEvent {
    private final World world;
    private final WorldChunk chunk;
    private final Holder<ChunkStore> holder;
    private final boolean newlyGenerated;

    public ChunkPreLoadProcessEvent(@Nonnull World world, @Nonnull WorldChunk chunk, @Nonnull Holder<ChunkStore> holder, boolean newlyGenerated) {
        this.world = world;
        this.chunk = chunk;
        this.holder = holder;
        this.newlyGenerated = newlyGenerated;
    }

    @Nonnull
    public World getWorld() {
        return this.world;
    }

    @Nonnull
    public WorldChunk getChunk() {
        return this.chunk;
    }

    @Nonnull
    public Holder<ChunkStore> getHolder() {
        return this.holder;
    }

    public boolean isNewlyGenerated() {
        return this.newlyGenerated;
    }
}
