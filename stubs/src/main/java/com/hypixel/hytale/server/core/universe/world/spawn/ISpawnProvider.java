// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.universe.world.spawn;

import com.hypixel.hytale.codec.lookup.CodecMapCodec;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/** Where a world spawns a player ({"Type": id, ...} in the world config). */
public interface ISpawnProvider {
    CodecMapCodec<ISpawnProvider> CODEC = new CodecMapCodec<>();

    @Nonnull
    CompletableFuture<Transform> getSpawnPointAsync(@Nonnull World world, @Nonnull UUID playerUuid);
}
