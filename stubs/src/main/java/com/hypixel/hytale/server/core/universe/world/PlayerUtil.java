// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

public final class PlayerUtil {
    private PlayerUtil() {
    }

    /** Writes the packet to every player in the store's world. */
    public static void broadcastPacketToPlayersNoCache(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Packet packet) {
        for (PlayerRef player : accessor.getExternalData().getWorld().getPlayerRefs()) {
            player.getPacketHandler().writeNoCache(packet);
        }
    }
}
