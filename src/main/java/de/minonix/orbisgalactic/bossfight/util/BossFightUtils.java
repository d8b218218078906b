/*
 * Sends a chat message from a bossfight to players in the boss's world, either to all of them or
 * only to those within a sphere around the boss. Both methods find the world through the context's
 * store. The radius variant reads the boss position once through the context's accessor, then
 * checks each player's position against it. If the boss cannot be located, nothing is sent;
 * players whose entity or transform is unavailable are skipped.
 */
package de.minonix.orbisgalactic.bossfight.util;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.minonix.orbisgalactic.bossfight.runtime.BossFightContext;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public final class BossFightUtils {
    /**
     * Every player in the world receives the message, with no filter by distance or fight.
     */
    public static void broadcastMessage(@Nonnull BossFightContext ctx, @Nonnull Message text) {
        World world = ctx.store().getExternalData().getWorld();
        for (PlayerRef playerRef : world.getPlayerRefs()) {
            playerRef.sendMessage(text);
        }
    }

    public static void broadcastMessageInRadius(@Nonnull BossFightContext ctx, @Nonnull Message text, double radiusBlocks) {
        Ref<EntityStore> bossRef = ctx.bossRef();
        // An invalid boss ref sends nothing at all; there is no fallback to a full broadcast.
        if (!bossRef.isValid()) return;

        TransformComponent bossTransform;
        try {
            bossTransform = ctx.accessor().getComponent(bossRef, TransformComponent.getComponentType());
        } catch (IllegalStateException ignored) {
            return;
        }
        if (bossTransform == null) return;

        Vector3d bossPos = bossTransform.getPosition();
        // Squared distances are compared to avoid a square root. For radius 10 this gives 100; a
        // player offset by (6, 0, 8) gives 36 + 64 = 100, which is not greater, so the edge counts
        // as inside. A negative radius squares to the same value as its positive.
        double radiusSq = radiusBlocks * radiusBlocks;

        World world = ctx.store().getExternalData().getWorld();
        for (PlayerRef playerRef : world.getPlayerRefs()) {
            Ref<EntityStore> playerEntityRef = playerRef.getReference();
            // A player without a usable entity is skipped without stopping the loop.
            if (playerEntityRef == null || !playerEntityRef.isValid()) continue;

            TransformComponent playerTransform;
            try {
                playerTransform = ctx.accessor().getComponent(playerEntityRef, TransformComponent.getComponentType());
            } catch (IllegalStateException ignored) {
                continue;
            }
            if (playerTransform == null) continue;

            Vector3d playerPos = playerTransform.getPosition();
            double dx = playerPos.x - bossPos.x;
            double dy = playerPos.y - bossPos.y;
            double dz = playerPos.z - bossPos.z;
            double distSq = dx * dx + dy * dy + dz * dz;

            // The check is a full 3D sphere, so height difference counts too.
            if (distSq > radiusSq) continue;

            playerRef.sendMessage(text);
        }
    }


}
